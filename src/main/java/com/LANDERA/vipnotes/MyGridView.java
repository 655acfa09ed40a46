/*
 * Subclasses GridView, leaving measuring and size-change handling to GridView.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Defines only the attribute-set constructor, so it is built by inflating a layout.
 */
public class MyGridView extends GridView {
	
	public MyGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	@Override
	protected void onSizeChanged(int w, int ox, int h, int oy )
	{
		super.onSizeChanged(w, ox, h, oy);
		w = this.getMeasuredWidth();
		ox = this.getMeasuredHeight();
	}

}
