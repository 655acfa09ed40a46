/*
 * Shows NoteItem rows with a label, a text snippet, a formatted size and a flag icon, reusing
 * recycled views. sortItems reorders the shared items list in place. Dated items come first,
 * newest to oldest. Undated items follow, with folders before files and labels in descending
 * case-insensitive order. Callers fill the list, may sort it, and then let the list view request
 * rows by position.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NoteListAdapter extends BaseAdapter {

    /**
     * The context this adapter was constructed with.
     */
    Context context;
    /**
     * When a list is passed to the constructor, this field holds that same object, so sorting and
     * reads act on the caller's list.
     */
    ArrayList items = new ArrayList();
    Boolean enabled = false;

    public NoteListAdapter(Context context, ArrayList items) {
        if (items != null) {
            this.items = items;
        }
        this.context = context;
    }

    public static class NoteItem {
        String label = "";
        Boolean isFolder = false; // is directory
        Uri uri = null;

        long size = 0;
        String info = "";
        String path = ""; // path of a backup document (ActivityBackup)
        String snippet = "";
        String extra = "";
        Date date = null;
        boolean flagged = false;

        int icon = -1; //icon for file (if not folder) or folder icon
        /**
         * Folders get a dark gray folder drawable; every other item gets the icon FileStore
         * derives from its label.
         */
        NoteItem(String label, Boolean isFolder) {
            this.label = label;
            this.isFolder = isFolder;
            if (isFolder) {
                icon = R.drawable.ic_folder_dark_gray;
            }
            else {
                icon = FileStore.getIconForPath(this.label);
            }
        }
    }

    public void sortItems() {
        // dated items: newest first; otherwise folders first, then by label descending
        final Comparator comparator = new Comparator() {
            private int compareItems(NoteItem a, NoteItem b) {
                // When both have dates, dates alone decide the order; dated items precede undated ones.
                if (a.date != null && b.date != null) {
                    return b.date.compareTo(a.date);
                }
                if (a.date != null || b.date != null) {
                    return a.date != null ? -1 : 1;
                }
                // The reversed operands give descending order. For files labelled "a" and "b",
                // with a being "a", r is positive, so "b" sorts first.
                int r = b.label.compareToIgnoreCase(a.label);

                // A folder/file mismatch replaces r, so among undated items a folder always
                // precedes a file whatever the labels.
                if (b.isFolder.booleanValue() != a.isFolder.booleanValue()) {
                    if (b.isFolder) r = 1; else r = -1;
                }
                return r;

            }

            @Override
            public int compare(Object ob1, Object ob2) {
                NoteItem a = (NoteItem) ob1;
                NoteItem b = (NoteItem) ob2;

                return compareItems(a, b);

            }
        };
        Collections.sort(items, comparator);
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
            view = inflater.inflate(R.layout.fragment_listitem_new_3, viewGroup, false);
        }

        TextView l = (TextView) view.findViewById(R.id.listitemmsglabel);
        l.setText(((NoteItem) items.get(i)).label);

        TextView snippet = (TextView) view.findViewById(R.id.listitemmessnippet);
        snippet.setText(((NoteItem) items.get(i)).snippet);

        TextView date = (TextView) view.findViewById(R.id.listitemdatelabel);
        // The size, not a date, goes into this label, formatted by AppCore.formatFileSize.
        date.setText(AppCore.formatFileSize(((NoteItem) items.get(i)).size));
        ImageView img = (ImageView) view.findViewById(R.id.imgNote);
        // Both branches set the image and the visibility, so a recycled row never keeps the flag
        // icon of an earlier item.
        if (((NoteItem) items.get(i)).flagged) {
            img.setImageResource(R.drawable.ic_action_vip_dark);
            img.setVisibility(View.VISIBLE);
        }
        else{
            img.setImageResource(0);
            img.setVisibility(View.GONE);
        }
        return view;
    }
}
