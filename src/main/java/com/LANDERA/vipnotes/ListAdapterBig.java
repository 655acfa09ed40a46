/*
 * Adapter for a list of large rows, each with a main text, an optional second line and an optional
 * icon. Each MyListItem resolves its string resource when it is built. The constructor applies the
 * theme named by the id_theme flag to the passed context before any row is inflated. Rows are
 * recycled through convertView.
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

import com.LANDERA.vipnotesfree.R;

import java.util.ArrayList;

public class ListAdapterBig extends BaseAdapter {

	ArrayList<MyListItem> data = new ArrayList<>();
	Context context;
	public int IconWidth=0;

	public static class MyListItem {
		String name = "";
		String text = "";
		String text2 = "";
		int icon = 0;

		MyListItem(String n, int resid, int res) {
			name = n;
			// Reads AppCore.resources, so AppCore must be set up before items are made. name is
			// stored, but getView never displays it.
			text = AppCore.resources.getString(resid);
			icon = res;
		}
	}

	public ListAdapterBig(Context ctx, ArrayList<MyListItem> items) {
		if (items != null) data = items;
		context = ctx;
		initTheme();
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
			view = lInflater.inflate(R.layout.list_item_big, parent, false);
		}
		TextView aText = (TextView) view.findViewById(R.id.labelItem);
		if (aText != null) aText.setText(data.get(position).text);

		aText = (TextView) view.findViewById(R.id.labelItem2);
		if (aText != null) {
			// An empty text2 hides the second line rather than leaving a blank gap. This relies on
			// text2 being non-null, which its empty default gives.
			if (!data.get(position).text2.equals("")) {
				aText.setVisibility(View.VISIBLE);
				aText.setText(data.get(position).text2);
			}
			else aText.setVisibility(View.GONE);
		}

		ImageView aIcon = (ImageView) view.findViewById(R.id.iconItem);
		if (aIcon != null) {
			if (data.get(position).icon != 0) {
				aIcon.setVisibility(View.VISIBLE);
				aIcon.setImageResource(data.get(position).icon);
				// Zero means the icon width is not capped.
				if (IconWidth!=0) aIcon.setMaxWidth(IconWidth);
			}
			else aIcon.setVisibility(View.GONE);
		}

		// color the divider of every item but the last
		if (position < (data.size() - 1)) {
			MyPanel divider = (MyPanel)view.findViewById(R.id.divider);
			if(divider != null) {
				try {
					divider.setBackgroundColor(Color.LTGRAY);
				} catch (Exception ignored) {}
			}
		}
		return view;
	}

	public void initTheme() {
		ThemeHelper.ThemeInfo t = ThemeHelper.getTheme(AppCore.featureFlags.getString("id_theme"));
		// When getTheme returns null, the context keeps its current theme.
		if (t!=null) context.setTheme(t.styleRes);
	}

}
