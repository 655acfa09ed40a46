/*
 * Binds a list of FileItem rows to a recycled list-item layout that shows each entry's label, a
 * size in decimal units, a timestamp and an icon. Callers fill the shared items list and may call
 * sortItems to put folders ahead of files in case-insensitive label order. The list view then
 * pulls rows through getCount and getView. Each row's label color depends on its dimmed flag and,
 * for entries backed by a java.io.File, on whether that file can be written.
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter {


    Context context;
    /**
     * When a list is passed to the constructor, this field holds that same object, so sortItems
     * reorders the caller's list in place.
     */
    ArrayList items = new ArrayList();
    Boolean enabled = false;

    public FileListAdapter(Context context, ArrayList items) {
        if (items != null) {
            this.items = items;
        }
        this.context = context;
    }

    /**
     * Holds one row's data. The constructor picks a folder drawable for folders and otherwise asks
     * FileStore for an icon based on the label.
     */
    public static class FileItem {
        String label = "";  //label (filename)
        Boolean isFolder = false; // is directory
        androidx.documentfile.provider.DocumentFile cloudEntry = null;

        long size = 0; //filesize
        long time = 0; //time
        File file = null;
        String extra = "";
        boolean dimmed = false;

        int icon = -1; //icon for file (if not folder) or folder icon
        FileItem(String label, Boolean isFolder) {
            this.label = label;
            this.isFolder = isFolder;
            if (isFolder) {
                icon = R.drawable.ic_folder;
            } else {
                icon = R.drawable.note;
                icon = FileStore.getIconForPath(this.label);
            }
        }
    }

    public void sortItems() {
        // folders first, then by label ascending
        final Comparator comparator = new Comparator() {
            private int compareItems(FileItem a, FileItem b) {
                int r = a.label.compareToIgnoreCase(b.label);

                // A folder/file mismatch replaces the label result. For a file "a.txt" against a
                // folder "Zeta", r becomes -1, so the folder sorts first whatever the names.
                if (b.isFolder.booleanValue() != a.isFolder.booleanValue()) {
                    if (b.isFolder) r = 1; else r = -1;
                }
                return r;

            }

            @Override
            public int compare(Object ob1, Object ob2) {
                FileItem a = (FileItem) ob1;
                FileItem b = (FileItem) ob2;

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
            view = inflater.inflate(R.layout.fragment_listitem_fs, viewGroup, false);
        }


        FileItem f = ((FileItem) items.get(i));

        TextView l = (TextView) view.findViewById(R.id.listitemmsglabel);
        l.setText(f.label);
        // The color is set on every bind because rows are recycled. Since dimmed is tested first,
        // a dimmed row keeps the dimmed color even when its file is read-only.
        if (f.dimmed)
            l.setTextColor(Color.parseColor("#999999"));
        else if (f.file != null && !f.file.canWrite())
            l.setTextColor(Color.parseColor("#cc0033"));
        else
            l.setTextColor(Color.parseColor("#212121"));

        String size = "";
        // Folders show an empty size. The thresholds are decimal, so 999 bytes shows as a whole
        // number with the byte label, and 1536 bytes falls in the second branch and shows as 1.5
        // with the kilobyte label.
        if (!f.isFolder) {
            if (f.size < 1000f) {
                size=String.format("%d", f.size) + " "+AppCore.getString(R.string.size_b);
            }
            else if (f.size < 1000f*1000) {
                size=String.format("%.1f", (double)f.size/1000)+ " " +AppCore.getString(R.string.size_kb);
            }
            else if (f.size < 1000f*1000*1000) {
                size=String.format("%.2f", (double)f.size/1000/1000)+ " " +AppCore.getString(R.string.size_mb);;
            }
            else {
                size=String.format("%.3f", (double)f.size/1000/1000/1000)+ " " +AppCore.getString(R.string.size_gb);;
            }
        }
        TextView date = (TextView) view.findViewById(R.id.sizelabel);
        date.setText(size);

        // The time label shows a date only for a positive time and never for the ".." entry.
        date = (TextView) view.findViewById(R.id.timelabel);
        // The label is cleared first so that a recycled row never keeps the previous entry's date.
        date.setText("");
        if (f.time > 0 && !f.label.equals("..")) {
            // The time is read as epoch milliseconds and formatted in the default time zone.
            String s = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(Long.valueOf(f.time));
            date.setText(s);
        }
        ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
        img.setImageResource(f.icon);
        return view;
    }
}
