/*
 * Feeds a list widget with rows built from MenuItem2 entries, each showing a label, an optional
 * icon and a check image. The caller builds the MenuItem2 list and passes it in, and getView casts
 * every element to MenuItem2, so the list must hold only those. Icons are tinted with the theme's
 * menu icon color, except for a fixed set of drawables that keep their own colors. iconMaxWidth,
 * when nonzero, caps the icon width on every row.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	Context context;
	/**
	 * Holds MenuItem2 objects; the constructor replaces it with the caller's list unless that list
	 * is null, so an empty list stays as the fallback.
	 */
	ArrayList items = new ArrayList();

	/**
	 * Zero means no cap; any other value is applied as the icon's maximum width each time a row is
	 * bound.
	 */
	public int iconMaxWidth = 0;

	/**
	 * One menu row: key identifies it to the caller, label is resolved from a string resource when
	 * the item is built, iconRes 0 hides the icon, and marked picks ic_check over ic_blank.
	 */
	public static class MenuItem2 {
		String key = "";
		String label = ""; // текст для отображения в ячейке списка
		int iconRes = 0; // номер ресурса, в котором находится иконка
		boolean marked = false;
		
		// создание нового объекта - то есть ячейки меню...
		MenuItem2 (String key, int labelRes, int iconRes) {
			this.key = key;
			this.label = AppCore.getString(labelRes);
			this.iconRes = iconRes;
		}

		MenuItem2 (String key, int labelRes, int iconRes, boolean marked) {
			this.key = key;
			this.label = AppCore.getString(labelRes);
			this.iconRes = iconRes;
			this.marked = marked;
		}		
	}
	
	// используется для связи адаптера с объектом представления (элементом, контейнером и т.д.)
	public MenuAdapter(Context context, ArrayList items) {
		if (items!= null) this.items = items;
	    this.context = context;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

	    // установка контейнера конкретной ячейки
	    LayoutInflater inflater = LayoutInflater.from(context);
	    
	    // Reuses the recycled row when one is given, so every branch below resets text,
	    // visibility, tint and check image to keep a previous row's state from showing through.
	    if (convertView == null) {	    
			convertView = inflater.inflate(R.layout.row_layout, parent, false);
		}
		
	    // определение текста
	    TextView textView = convertView.findViewById(R.id.menuText);
	    textView.setText(((MenuItem2)items.get(position)).label);
	    
	    // определение иконки!

		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.image);
		
	    if (((MenuItem2)items.get(position)).iconRes != 0) {
	    	iconImageView.setVisibility(View.VISIBLE);
	    	iconImageView.setImageResource(((MenuItem2)items.get(position)).iconRes);

			if (iconMaxWidth!=0) {
				iconImageView.setMaxWidth(iconMaxWidth);
			}

		    int n = ((MenuItem2)items.get(position)).iconRes;

			switch (n) {
				case R.drawable.ic_empty:
				case R.drawable.ic_exit:
				case R.drawable.ic_vip_exit7:
				case R.drawable.ic_vip_exit9:
					// These icons are shown untinted; the tint is cleared explicitly because a
					// recycled row may still carry the tint of an icon bound to it earlier.
					iconImageView.setImageTintList(null);
					break;
				default:
					int color;
					// isAssignableFrom is true when the context's class is ActivityNote or a class
					// ActivityNote extends; then the color comes from the theme id held by
					// AppCore.rowController instead of the context's own theme.
					if (context.getClass().isAssignableFrom(ActivityNote.class)) {
						color = ThemeManager.getThemeColor(context, AppCore.rowController.themeId, R.attr.menuIconColor);
					} else {
						color = ThemeManager.resolveAttrData(context, R.attr.menuIconColor);
					}

					// SRC_ATOP paints the color only over the icon's opaque pixels, so the icon
					// keeps its shape.
					iconImageView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
					iconImageView.setImageTintList(ColorStateList.valueOf(color));
					break;
			}

	    } else {
	    	iconImageView.setVisibility(View.GONE);
	    }

	    ImageView checkImageView = convertView.findViewById(R.id.check);
	    
	    if (((MenuItem2)items.get(position)).marked) {
			checkImageView.setImageResource(R.drawable.ic_check);
	    } else {
			checkImageView.setImageResource(R.drawable.ic_blank);
	    }

		return convertView;
	}

}
