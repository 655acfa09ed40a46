package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button of the note rows and toolbars. Callers test its simple class name, so it keeps
 * this exact name; it adds only the constructors used by code and XML inflation.
 */
public class MyImageButton extends AppCompatImageButton
{
	
	public MyImageButton(Context context)
	{
		super(context);
	}
	
	public MyImageButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
}
