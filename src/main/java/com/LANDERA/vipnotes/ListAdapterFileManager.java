/*
 * Adapter for a file browser list. Each row shows the name colored by state, a human-readable size
 * for files, a modification time and a type icon. An item may carry a File or a DocumentFile, but
 * only the File is checked here, for writability. sortFiles orders the caller's own list in place,
 * folders first and then by name ignoring case.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.LANDERA.vipnotesfree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListAdapterFileManager extends BaseAdapter {

	ArrayList<ListItem> data = new ArrayList<ListItem>();
	Context context;
	Boolean Unlocked = false;

	public static class ListItem {
		String name;
		Boolean isDir=false;
		long size=0;
		long lastModified=0;
		File file=null;
		DocumentFile documentfile=null;
		String type="";
		boolean disabled=false;

		int icon;

		ListItem(String n,Boolean isdir) {
			name=n;
			isDir=isdir;
			if (isDir) icon = R.drawable.filetype_folder;
			else {
				icon = R.drawable.dir_file;
				// Replaces the generic file icon set on the line above with one chosen from the
				// name.
				icon= FileUtils.getFileIcon(name);
			}
		}

	}
	public ListAdapterFileManager(Context ctx,ArrayList<ListItem> items) {
		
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
			view = lInflater.inflate(R.layout.list_item_filemanager, parent, false);
		}
		ListItem item=data.get(position);

		TextView aText = (TextView) view.findViewById(R.id.labelItem);
		aText.setText(item.name);
		String color="#212121";
		// The disabled state takes precedence over the write check. A File that cannot be written
		// shows red, and entries with no File, such as DocumentFile-only ones, keep the default
		// dark color.
		if (item.disabled) color="#999999";
		else {
			if (item.file!=null) {
				if (!item.file.canWrite()) color="#cc0033";  //red
			}
		}
		aText.setTextColor(Color.parseColor(color));


		String sizetext="";
		if (!item.isDir) {
			// Uses decimal steps of 1000, not 1024: 1536 bytes falls into the second branch and
			// shows as 1.5 plus the kilobyte label. String.format uses the default locale, so the
			// decimal separator may be a comma.
			if (item.size < 1000f){
				sizetext = String.format("%d",item.size) + " " + AppCore.getString(R.string.label_filesize_b);
			} else if (item.size < 1000f * 1000f){
				sizetext = String.format("%.1f",(double)item.size / 1000.0) + " " + AppCore.getString(R.string.label_filesize_kb);
			} else if (item.size < 1000f * 1000f * 1000f){
				sizetext = String.format("%.2f",(double)item.size / 1000.0 / 1000.0) + " " + AppCore.getString(R.string.label_filesize_mb);
			} else {
				sizetext = String.format("%.3f", (double)item.size / 1000.0 / 1000.0 / 1000.0)  + " " + AppCore.getString(R.string.label_filesize_gb);
			}
		}

		aText = (TextView) view.findViewById(R.id.labelSize);
		aText.setText(sizetext);
		
		aText = (TextView) view.findViewById(R.id.labelTime);
		aText.setText("");
		// A time of zero means none is known, and the parent entry ".." never shows a time.
		if (item.lastModified>0 && !item.name.equals("..")) {
			aText.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(item.lastModified));
		}

		ImageView icon = (ImageView) view.findViewById(R.id.iconItem);
		icon.setImageResource(data.get(position).icon);
		
		return view;
	}
	
	public void sortFiles() {
		// Items of the same kind compare by name, ignoring case. The two checks only reorder a
		// folder against a file, so folder "z" still precedes file "a".
		Comparator comparator = new Comparator<ListItem>() {
			public int compare(ListItem f1, ListItem f2) {
				int result = f1.name.compareToIgnoreCase(f2.name);
				if (f1.isDir && !f2.isDir)
					result = -1;
				if (f2.isDir && !f1.isDir)
					result = 1;
				return result;
			}
		};
		Collections.sort(data, comparator);
	}

}
