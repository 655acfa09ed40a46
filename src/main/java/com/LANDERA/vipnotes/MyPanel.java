/*
 * Subclasses LinearLayoutCompat as the panel that MyEdit casts its parent to. Both constructors
 * call init, whose body is empty.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

public class MyPanel extends LinearLayoutCompat {
	
	public MyPanel(Context context) {
        super(context);
        init();
    }
 
    public MyPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
    }
	
}
