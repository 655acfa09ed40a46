/*
 * Supplies rows for a color chooser. Both getView and getDropDownView inflate a fresh
 * list_item_color row and set its label. For items with a nonzero color they also set an icon
 * drawable built from the item's id. The color field acts only as an on/off switch for the icon,
 * while the swatch itself comes from ThemeHelper.getColorDrawable with the id parsed as an
 * integer.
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

public class ListAdapterColors extends BaseAdapter {

	ArrayList<ListItemColors> data = new ArrayList<ListItemColors>();
	Context context;
	public int IconWidth=0;

	public static class ListItemColors {
		String id="";
		String text="";
		int color=0;
		int color2=0;
		ListItemColors(String _id, String _txt, int _color) {
			id=_id; text=_txt; color=_color;
		}
		
		/**
		 * Exposes the id as the item's value, while toString gives the label text.
		 */
		public String getValue() {
			return id;
		}

		public String toString() {
			return text;
		}
	}
	
	public ListAdapterColors(Context ctx, ArrayList<ListItemColors> items) {
		if (items!=null) data=items;
		context=ctx;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ListItemColors item=data.get(position);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// convertView is not reused, so each call inflates a new row.
		View view = inflater.inflate(R.layout.list_item_color, parent, false);
		
		TextView aName = (TextView) view.findViewById(R.id.labelItem);
	    aName.setText(item.text);

		ImageView iconItem = (ImageView) view.findViewById(R.id.iconItem);
		if(iconItem != null && item.color!=0) {
			// The id must be a decimal integer string such as "3". The drawable is picked from
			// that number, not from color.
			iconItem.setImageDrawable(ThemeHelper.getColorDrawable(context,Integer.valueOf(item.id)));
			// An IconWidth of 0 or less leaves the icon width uncapped.
			if (IconWidth>0) iconItem.setMaxWidth(IconWidth);
		}
		else iconItem.setVisibility(View.GONE);

		return view;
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
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.list_item_color, parent, false);

		// Any exception while filling the row is swallowed and the row is returned as filled so
		// far. For example, a non-numeric id leaves the label set and the icon as inflated.
		try {
			ListItemColors item=data.get(position);
			TextView aName = (TextView) view.findViewById(R.id.labelItem);
			aName.setText(item.text);

			ImageView iconItem = (ImageView) view.findViewById(R.id.iconItem);
			if(iconItem != null && item.color != 0) {
				iconItem.setImageDrawable(ThemeHelper.getColorDrawable(context, Integer.valueOf(item.id)));
				if(IconWidth > 0) iconItem.setMaxWidth(IconWidth);
			}
			else iconItem.setVisibility(View.GONE);
		}
		catch(Exception ignored) {}
		return view;
	}
}
