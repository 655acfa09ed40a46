package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view around the note form. Some callers cast it to ScrollView, so it adds only the
 * constructors used by code and XML inflation.
 */
public class MyScrollView extends ScrollView
{
	
	public MyScrollView(Context context)
	{
		super(context);
	}
	
	public MyScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
}
