/*
 * Supplies spinner rows built from SpinnerItem entries, each with a label and, when iconRes is
 * nonzero, a theme preview drawable made from the item's id. Both the closed view and the
 * drop-down view inflate a fresh row on every call instead of reusing the given view. When
 * maxIconWidth is positive, it caps the preview's width.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IconSpinnerAdapter extends BaseAdapter {


    Context context;
    ArrayList items = new ArrayList();
    public int maxIconWidth = 0;

    public IconSpinnerAdapter(Context context, ArrayList items) {
        if (items != null) {
            this.items = items;
        }
        this.context = context;

    }

    public static class SpinnerItem {

        /**
         * This value is only compared with zero; the preview image itself is built from the id,
         * not from this resource.
         */
        int iconRes = 0;
        int position = 0;
        int unusedFlag = 0;
        String id = "";

        /**
         * Returns the label, so anything that renders the item as plain text shows its label.
         */
        @Override
        public String toString() {
            return (String)label;
        }

        String label = "";

        SpinnerItem(String id, String label, int iconRes) {
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }

        public String getId(){
            return id;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.fragment_itemlist_spinner, viewGroup, false);

        try {
            // Any exception while binding, such as an id that does not parse as an integer, is
            // swallowed, and the row is returned as far as it was filled.
            SpinnerItem item = ((SpinnerItem)items.get(i));

            TextView tv = (TextView) view.findViewById(R.id.listitemmsglabel);
            tv.setText(item.label);

            ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
            if (img != null) {
                if (item.iconRes != 0) {
                // The id must hold a decimal integer, because it is parsed and passed to
                // ThemeManager to build the preview.
                img.setImageDrawable(ThemeManager.createThemePreview(context, Integer.valueOf(item.id)));
                if (maxIconWidth > 0) img.setMaxWidth(maxIconWidth);
                }
                else{
                    img.setVisibility(View.GONE);
                }
            }

            } catch (Exception e) {
            }

        return view;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        // Binds the same label and preview as getView, for the rows shown in the open drop-down
        // list.
        SpinnerItem item = ((SpinnerItem)items.get(i));
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.fragment_itemlist_spinner, viewGroup, false);

        TextView tv = (TextView) view.findViewById(R.id.listitemmsglabel);
        tv.setText(item.label);



        ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
        if (img != null && item.iconRes != 0) {
            img.setImageDrawable(ThemeManager.createThemePreview(context, Integer.valueOf(item.id)));
            if (maxIconWidth > 0) img.setMaxWidth(maxIconWidth);
        }
        else{
            img.setVisibility(View.GONE);
        }

        return view;
    }
}
