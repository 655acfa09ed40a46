/*
 * Subclasses AppCompatImageView, adding only the constructor used for layout inflation and no
 * behavior of its own.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MyImage extends AppCompatImageView
{
	
	public MyImage(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
}
