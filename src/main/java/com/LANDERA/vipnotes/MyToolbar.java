/*
 * Installs a layout's a_toolbar as the activity's support action bar with an up button, then
 * optionally inflates a panel layout into the a_panel holder. findToolbar returns null when the
 * layout has no toolbar, and in that case no panel is added.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

public class MyToolbar extends Toolbar {

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // ******* Custom toolbar functions ********************************************************************************************
    // Find the toolbar and call setSupportActionBar
    public static MyToolbar findToolbar(BaseActivity pActivity, int panel_resource) {

        MyToolbar toolbar = pActivity.findViewById(R.id.a_toolbar);
        if (toolbar != null) {
            pActivity.setSupportActionBar(toolbar);
            pActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Inflate the panel layout into the panel holder
            if (panel_resource != 0) try {
                MyPanel s_panel = pActivity.findViewById(R.id.a_panel);
                if (s_panel != null) {
                    // Inflated without a parent, so the root's own layout params are dropped and
                    // MATCH_PARENT on both axes is supplied when it is added.
                    MyPanel panel = (MyPanel) LayoutInflater.from(pActivity).inflate(panel_resource, null);
                    if (panel != null) {
                        s_panel.addView(panel, new LinearLayoutCompat.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            } catch (Exception err) { AppCore.appState.logError(err.getLocalizedMessage()); }
        }
        return toolbar;
    }


}
