/*
 * Shows the help screen as swipeable pages with a tab strip. onCreate builds a HelpPagerAdapter
 * with two HelpFragment pages, links the TabLayout to the ViewPager and then gives the adapter to
 * the pager. The adapter keeps fragments and their titles in two parallel lists, and copies its
 * own context and each title into a fragment when that fragment is added. Leaving through the back
 * button goes through handleBack, which reports RESULT_CANCELED and finishes.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.LANDERA.vipnotesfree.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ActivityHelp extends BaseActivity {

	private HelpPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private ViewPager viewPager;

	/**
	 * Static reference to the most recently created instance, set first thing in onCreate.
	 */
	static Context instance;
	View buttonPanel;

	public class HelpPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * addFragment appends to this list and to titles together, so index i in each describes
		 * the same page, and getItem and getPageTitle rely on that.
		 */
		public final List<Fragment> fragments = new ArrayList<Fragment>();
		public final List<String> titles = new ArrayList<String>();
		Context context;

		public HelpPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(final int position) {
			return fragments.get(position);
		}

		/**
		 * A null fragment is still stored with its title, which keeps both lists the same length,
		 * but it receives no title or context.
		 */
		public void addFragment(final HelpFragment fragment, final String title) {
			fragments.add(fragment);
			titles.add(title);
			if (fragment != null) {
				fragment.title = title;
				fragment.context= context;
			}
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return titles.get(position);
		}
	}

	// close activity
	@Override
	public void handleBack(Boolean ok) {
		// The ok flag is ignored, so every exit through here reports a cancelled result with an
		// empty intent.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// back button
	public void onClickButtonBack(View view) {
		handleBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		applyTheme();
		buttonPanel = AppCore.inflatePanel(this,R.layout.panel_buttons_help);

		setContentView(R.layout.form_help);

		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		tabLayout.setupWithViewPager(viewPager);

		// Set up the ViewPager with the sections adapter.
		pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		// Must be set before addFragment, because addFragment copies this context into each
		// fragment at the moment it is added.
		pagerAdapter.context=this;
		pagerAdapter.addFragment(new HelpFragment(),"English");
		pagerAdapter.addFragment(new HelpFragment(),"Русский");
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishes without setting a result, unlike handleBack, and still passes the item on
			// to the superclass.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
