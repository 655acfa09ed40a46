/*
 * Builds icon-and-label rows for a list of ListItemWithIcons entries. getView inflates a row or
 * reuses one, sets the label, shows, sizes and tints the item icon or hides it, and sets a group
 * marker. Rows are recycled, so getView sets each of these properties on every call.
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

import com.LANDERA.vipnotesfree.R;

import java.util.ArrayList;

public class ListAdapterWithIcons extends BaseAdapter {
    ArrayList<ListItemWithIcons> data = new ArrayList<>();
    Context context;

    /**
     * Zero leaves the icon's maximum width untouched; any other value is passed to setMaxWidth in
     * pixels.
     */
    public int IconWidth=0;

    public static class ListItemWithIcons {
        String name = "";
        String text = "";
        int icon = 0;
        boolean isGroup=false;

        ListItemWithIcons(String naim, int txt, int img) {
            name = naim;
            // text holds what a_2.R.Q returns for the given id, not the id itself; getView never
            // reads name.
            text = a_2.R.Q(txt);
            icon = img;
        }

        ListItemWithIcons(String naim, int txt, int img, boolean grp) {
            name = naim;
            text = a_2.R.Q(txt);
            icon = img;
            isGroup = grp;
        }
    }

    public ListAdapterWithIcons(Context ct, ArrayList<ListItemWithIcons> d) {
        if(d!=null) data=d;
        context=ct;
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
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_with_icons, parent, false);
        }

        ((TextView) view.findViewById(R.id.labelItem)).setText(data.get(position).text);
        // An icon of 0 means no icon, and the view is then set GONE so it takes no space.
        if(data.get(position).icon!=0) {
            ((ImageView) view.findViewById(R.id.iconItem)).setImageResource(data.get(position).icon);
            ((ImageView) view.findViewById(R.id.iconItem)).setVisibility(View.VISIBLE);
            if(IconWidth!=0) ((ImageView) view.findViewById(R.id.iconItem)).setMaxWidth(IconWidth);
            // These four drawables have their tint cleared so they keep their own colours; every
            // other icon gets the accent tint.
            switch (data.get(position).icon) {
                case R.drawable.delete_cell:
                case R.drawable.shortcut:
                case R.drawable.shortcut_file:
                case R.drawable.clear:
                    ((ImageView) view.findViewById(R.id.iconItem)).setImageTintList(null);
                    break;
                default: {
                    // isAssignableFrom is true when the context's class is ActivityNote or one of
                    // its superclasses; then r_2.f with a_2.i.C supplies the colour, otherwise
                    // r_2.e does.
                    int ac = context.getClass().isAssignableFrom(ActivityNote.class) ? r_2.f(context, a_2.i.C, R.attr.colorAccent) : r_2.e(context, R.attr.colorAccent);
                    ((ImageView) view.findViewById(R.id.iconItem)).setImageTintMode(PorterDuff.Mode.SRC_ATOP);
                    ((ImageView) view.findViewById(R.id.iconItem)).setImageTintList(android.content.res.ColorStateList.valueOf(ac));
                    break;
                }
            }
        }
        else ((ImageView) view.findViewById(R.id.iconItem)).setVisibility(View.GONE);

        ((ImageView) view.findViewById(R.id.iconGroup)).setImageResource(data.get(position).isGroup?R.drawable.menu_group:R.drawable.empty);

        // The group marker is set on every call, using the empty drawable for entries that are not
        // groups, so a recycled row never keeps another row's marker.
        return view;
    }
}
