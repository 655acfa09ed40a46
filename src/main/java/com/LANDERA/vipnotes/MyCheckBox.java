/*
 * Checkbox that cannot take focus, from keys or from touch, and stores the application context of
 * the latest instance in a static field.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class MyCheckBox extends AppCompatCheckBox {
    /**
     * Holds the application context of the most recently constructed checkbox.
     */
    public static Context context;

    public boolean enabledFlag = false;
    public boolean focusFlag = false;

	public void setup() {
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

    public MyCheckBox(final Context context, final AttributeSet attrs) {
        // Delegates with the theme's checkboxStyle as the default style, so on this path the
        // context assignment and setup both run twice.
        this(context, attrs, R.attr.checkboxStyle);
        MyCheckBox.context = context.getApplicationContext();
        setup();
    }

	public MyCheckBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        MyCheckBox.context = context.getApplicationContext();
        setup();

	}
}
