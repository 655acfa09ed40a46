/*
 * Presents ImageItem entries as icon rows with a title, reusing recycled views and handing image
 * loading to AppCore.setIconImage with the item's imageRes. Only title and imageRes are read when
 * binding; groupId and position are stored for callers.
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

public class ImageListAdapter extends BaseAdapter {


    Context context;
    ArrayList items = new ArrayList();

    public ImageListAdapter(Context context, ArrayList items) {
        if (items != null) {
            this.items = items;
        }
        this.context = context;

    }
    public static class ImageItem {
        String title = "";  //label
        int imageRes = 0;
        int groupId = 0;
        int position = 0;

        /**
         * Leaves imageRes at 0, and getView then passes that 0 to setIconImage.
         */
        ImageItem(String title, int groupId, int position) {
            this.title = title;
            this.groupId = groupId;
            this.position = position;
        }
        ImageItem(String title, int groupId, int position, int imageRes) {
            this.title = title;
            this.groupId = groupId;
            this.position = position;
            this.imageRes = imageRes;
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
            view = inflater.inflate(R.layout.fragment_itemlist_icon, viewGroup, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.label);
        tv.setText(((ImageItem) items.get(i)).title);

        ImageView img = (ImageView) view.findViewById(R.id.img);
        // This runs on every bind, including for recycled views, so the image always matches the
        // current item; -1 and false are passed unchanged for every row.
        AppCore.setIconImage(context, img, -1, ((ImageItem)items.get(i)).imageRes, false);

        return view;
    }
}
