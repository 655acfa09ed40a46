/*
 * Feeds a list view with backup entries. Each row shows two name lines, a formatted size and a
 * down-arrow icon for restricted items. Rows are recycled through convertView, so every displayed
 * field of a reused row is overwritten. The adapter keeps the list it was given rather than a
 * copy, and sortFiles reorders that same list in place without notifying the view.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.LANDERA.vipnotesfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ListAdapterBackup extends BaseAdapter {

	ArrayList<ListItem> data = new ArrayList<ListItem>();
	/**
	 * The context this adapter was constructed with.
	 */
	Context context;
	Boolean Unlocked = false;

	public static class ListItem {
		String name;
		Boolean isDir=false;
		long size=0;
		String type="";
		String name2="";
		String resId="";
		Date ModifiedDate=null;
		boolean restricted=false;

		Uri uri;
		int icon;

		/**
		 * Folders get the folder icon, and files get an icon chosen by FileUtils from the name.
		 */
		ListItem(String n,Boolean isdir) {
			name=n;
			isDir=isdir;
			if (isDir) icon=R.drawable.dir_folder;
			else icon= FileUtils.getFileIcon(name);
		}
	}

	public ListAdapterBackup(Context ctx,ArrayList<ListItem> items) {

		// A null list leaves the empty default in place, so getCount returns 0 instead of failing.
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
			view = lInflater.inflate(R.layout.list_item_backup, parent, false);
		}
		TextView aText = (TextView) view.findViewById(R.id.labelItem);
		aText.setText(data.get(position).name);

		aText = (TextView) view.findViewById(R.id.labelItem2);
		aText.setText(data.get(position).name2);

		aText = (TextView) view.findViewById(R.id.labelMessage);
		aText.setText(AppCore.formatFileSize(data.get(position).size));

		ImageView icon = (ImageView) view.findViewById(R.id.iconAction);
		if (data.get(position).restricted) {
			icon.setImageResource(R.drawable.arrow_down);
			icon.setVisibility(View.VISIBLE);
		}
		else {
			// Clearing and hiding the icon matters for recycled rows, which may still show the
			// arrow left by a restricted item.
			icon.setImageResource(0);
			icon.setVisibility(View.GONE);
		}

		return view;
	}

	public void sortFiles() {
		Comparator comparator = new Comparator<ListItem>() {
			public int compare(ListItem f1, ListItem f2) {
				int result;

				// dated items are ordered by date only, the rest by name with folders first
				if (f1.ModifiedDate!=null && f2.ModifiedDate!=null) {
					// Later dates come first, and equal dates compare as equal.
					result = f2.ModifiedDate.compareTo(f1.ModifiedDate);
				}
				else if (f1.ModifiedDate!=null || f2.ModifiedDate!=null) {
					// Dated items come before undated ones.
					result = f1.ModifiedDate!=null ? -1 : 1;
				}
				else {
					// Names compare case-insensitively in reverse, so "b" sorts before "a". The
					// two checks below then override this, so a folder precedes a file whatever
					// their names.
					result = f2.name.compareToIgnoreCase(f1.name);
					if (f1.isDir && !f2.isDir)
						result = -1;
					if (f2.isDir && !f1.isDir)
						result = 1;
				}
				return result;
			}
		};
		Collections.sort(data, comparator);
	}

}
