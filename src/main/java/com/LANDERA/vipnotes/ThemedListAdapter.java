/*
 * Binds ThemeItem rows to a recycled layout showing a text, a subtitle that is hidden when empty,
 * and an icon that is hidden when iconRes is 0. Because the LayoutInflater comes from the same
 * context whose theme the constructor sets, rows are inflated with that theme's styles. Each row
 * except the last gets a light gray divider.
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

import java.util.ArrayList;

/**
 * Adapter over ThemeItem rows; it applies the theme selected by "id_theme" to its context
 * when constructed.
 */
public class ThemedListAdapter extends BaseAdapter {


    Context context;
    ArrayList items = new ArrayList();
    /**
     * Zero means no cap; any other value is applied as the icon's maximum width on each bind.
     */
    public int maxIconWidth = 0;

    public ThemedListAdapter(Context context, ArrayList items) {
        if (items != null) {
            this.items = items;
        }
        this.context = context;

        // This must follow the context assignment, since applyTheme uses the context field.
        applyTheme();

    }
    public static class ThemeItem {
        String id = "";
        String text = "";
        String subtitle = "";
        int iconRes = 0;

        /**
         * The text is resolved from the string resource once, at construction, through
         * AppCore.resources. The subtitle stays empty unless set afterwards, which keeps the
         * subtitle view hidden.
         */
        ThemeItem(String id, int strTextId, int iconRes) {
            this.id = id;
            text = AppCore.resources.getString(strTextId);
            this.iconRes = iconRes;
        }
    }

    public void applyTheme(){
        // If findTheme returns null for the stored id, the context keeps the theme it already had.
        ThemeManager.ThemeEntry th = ThemeManager.findTheme(AppCore.featureFlags.getInt("id_theme"));
        if (th != null) {
            context.setTheme(th.styleRes);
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
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_itemlist_themed_lang, viewGroup, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.listitemmsglabel);
        if (tv != null) tv.setText(((ThemeItem) items.get(i)).text);

        TextView tvsubtitle = (TextView) view.findViewById(R.id.listitemmessnippet);
        // The null checks let this method work with a layout that lacks the subtitle or icon view.
        if (tvsubtitle != null) {
            if (!((ThemeItem)items.get(i)).subtitle.equals("")) {
                tvsubtitle.setVisibility(View.VISIBLE);
                tvsubtitle.setText(((ThemeItem) items.get(i)).subtitle);
            }else
            {
                tvsubtitle.setVisibility(View.GONE);
            }
        }

        ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
        if (img != null) {
            if (((ThemeItem)items.get(i)).iconRes != 0) {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(((ThemeItem)items.get(i)).iconRes);
                if (maxIconWidth != 0) img.setMaxWidth(maxIconWidth);
            }
            else{
                img.setVisibility(View.GONE);
            }
        }

        // The last row is skipped, so no divider color is set below the final item. Any exception
        // while setting the color is ignored.
        if (i<items.size()-1) {
            MyPanel p = ((MyPanel) view.findViewById(R.id.divider));
            if (p != null) {
                try {
                    p.setBackgroundColor(Color.LTGRAY);
                } catch (Exception ignored) {

                }
            }
        }

        return view;
    }
}
