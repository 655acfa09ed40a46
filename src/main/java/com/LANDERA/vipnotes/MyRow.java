/*
 * A TableRow carrying a checked flag, false by default, with no other added behavior.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

public class MyRow extends TableRow {
	boolean checked = false;
	
	public MyRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
