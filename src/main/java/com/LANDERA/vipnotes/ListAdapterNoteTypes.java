/*
 * Lists note types, showing a name and an icon on each row and reusing convertView when one is
 * given. The icon is drawn by AppCore.setIconImage from icondb. The item's icon and value fields
 * are carried but never read in getView.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.LANDERA.vipnotesfree.R;

import java.util.ArrayList;

public class ListAdapterNoteTypes extends BaseAdapter {

	ArrayList<NoteTypeListItem> data = new ArrayList<NoteTypeListItem>();
	Context context;

	public static class NoteTypeListItem {
		String name;
		int value;
		int icon;
		int icondb;

		/**
		 * This constructor leaves icondb at 0, and getView then passes that 0 to setIconImage.
		 */
		NoteTypeListItem(String n, int v, int i) {
			name=n; value=v; icon=i;
		}

		NoteTypeListItem(String n, int v, int i, int idb) {
			name=n; value=v; icon=i; icondb=idb;
		}
	}

	public ListAdapterNoteTypes(Context ctx,ArrayList<NoteTypeListItem> items) {
		
		// The given list is kept, not copied, so later changes to it appear once the list view
		// redraws.
		if (items!=null) data=items;
		context=ctx;
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater lInflater = LayoutInflater.from(context);

		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.list_item_notetype, parent, false);
		}
		TextView aName = (TextView) view.findViewById(R.id.label);
		aName.setText(data.get(position).name);

		ImageView icon = (ImageView) view.findViewById(R.id.iconNote);
		AppCore.setIconImage(context,icon, -1, data.get(position).icondb,false);

		return view;
	}

}
