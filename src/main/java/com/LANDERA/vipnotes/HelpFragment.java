package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * One page of ActivityHelp: the help text in the language its tab names ("English" or "Русский").
 */
public class HelpFragment extends Fragment {

    /**
     * The tab title, which chooses the language of the text.
     */
    public String title = "";
    /**
     * The activity that shows the page, set by ActivityHelp.HelpPagerAdapter.addFragment.
     */
    public Context context;

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        Configuration config = new Configuration(c.getResources().getConfiguration());
        config.setLocale("Русский".equals(title) ? new Locale("ru") : Locale.ENGLISH);
        CharSequence text = c.createConfigurationContext(config).getResources().getText(R.string.help_text);

        ScrollView scrollView = new ScrollView(c);
        TextView textView = new TextView(c);
        int padding = AppCore.dpToPx(c, 16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        scrollView.addView(textView);
        return scrollView;
    }
}
