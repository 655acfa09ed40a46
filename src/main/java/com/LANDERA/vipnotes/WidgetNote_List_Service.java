/*
 * Supplies a note widget's list rows by creating a new NoteWidgetFactory on every call, built from
 * the application context and the incoming intent.
 */
package com.LANDERA.vipnotes;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetNote_List_Service extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new NoteWidgetFactory(this.getApplicationContext(), intent);

	}
}
