/*
 * Shows a list of b_2 tasks, each wrapped in a ListItem, as rows of an adapter view. getView
 * inflates a row or reuses one and fills it with the task's text, type, date, a nested panel built
 * by the task and a tinted icon. Every notifyDataSetChanged call first sorts the list in place, so
 * a redraw always shows rows in comparator order.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.LANDERA.vipnotes.tasks.b_2;
import com.LANDERA.vipnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListAdapterTasks extends BaseAdapter {
    ArrayList<ListItem> data = new ArrayList<ListItem>();
    Context context;

    public static class ListItem {
        b_2 reminder=null;
        ListItem(b_2 rem) {
            reminder=rem;
        }
    };

    /**
     * The caller's list is kept by reference, not copied, so sorting reorders the caller's list
     * too.
     */
    public ListAdapterTasks(Context ct, ArrayList<ListItem> d) {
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
        // The id is the row position, so an item's id changes whenever sort moves it.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ListItem l = data.get(position);
        final LayoutInflater inflater = LayoutInflater.from(context);
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_task, parent, false);
        }
        ((TextView) view.findViewById(R.id.labelName)).setText(String.valueOf(l.reminder.j));
        // The label is hidden only when j equals the empty string.
        if(!"".equals(l.reminder.j)) ((TextView) view.findViewById(R.id.labelName)).setVisibility(TextView.VISIBLE);
        else ((TextView) view.findViewById(R.id.labelName)).setVisibility(TextView.GONE);
        ((TextView) view.findViewById(R.id.labelType)).setText(context.getResources().getStringArray(R.array.tasktype)[l.reminder.i]);
        ((TextView) view.findViewById(R.id.labelNextRun)).setText(l.reminder.h>0&&l.reminder.c?new SimpleDateFormat("dd.MM.yyyy HH:mm E").format(l.reminder.h):"-");
        ((MyPanel) view.findViewById(R.id.panelReminder)).removeAllViews();
        // A recycled row may still hold an earlier panel, which is why the panel is emptied above
        // before c supplies a new one; a null result leaves it empty.
        MyPanel lvl=l.reminder.c(context,false);
        if(lvl!=null) ((MyPanel) view.findViewById(R.id.panelReminder)).addView(lvl);
        ((MyImage) view.findViewById(R.id.iconItem)).setImageResource(l.reminder.i==0?(l.reminder.b!=0? R.drawable.alarmnote: R.drawable.alarm):(l.reminder.i==1?R.drawable.backupgray:R.drawable.empty));
        ((MyImage) view.findViewById(R.id.iconItem)).setImageTintList(null);
        ((MyImage) view.findViewById(R.id.iconItem)).setImageTintList(android.content.res.ColorStateList.valueOf(r_2.e(context, l.reminder.c?R.attr.colorEnabled:R.attr.colorDisabled)));
        // The icon set above is alarmnote or alarm for i 0, depending on whether b is nonzero,
        // backupgray for i 1 and empty otherwise, tinted by whether c is set.
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        sort();
        super.notifyDataSetChanged();
    }

    public void sort() {
        // Enabled tasks first, then by next run time
        Comparator comp = new Comparator<ListItem>() {
            @Override
            public int compare(ListItem n1, ListItem n2) {
                // Stays -1 when either item or its reminder is null.
                int ret = -1;
                // Example: n1 (c true, h 100) against n2 (c true, h 50) gives 1, so n1 goes after
                // n2; n1 with c false against n2 with c true also gives 1.
                if (n1 != null && n2 != null && n1.reminder != null && n2.reminder != null)
                    if ((n2.reminder.h < n1.reminder.h && n2.reminder.c==n1.reminder.c)||(n2.reminder.c && !n1.reminder.c))
                        ret = 1;
                    else if (n2.reminder.h == n1.reminder.h && n2.reminder.c==n1.reminder.c)
                        ret = 0;
                return ret;
            }
        };
        // Collections.sort is stable, so items that compare as 0 keep their current order.
        Collections.sort(data, comp);
    }
}
