/*
 * Shows the day-by-day speed fragment in a one-page ViewPager under a toolbar titled with two
 * upper-cased strings, and adds a help item to the toolbar menu. onCreate inflates the shared
 * activity layout, then initPreferences sets context and reads the intent's "type" extra into
 * dataType. setupViewPager then builds the page and setupToolbar styles the bar. When the help
 * item is selected, a browser view intent opens a fixed help page through the stored context.
 * onStart and onStop report to EasyTracker with that same context, so all of them need onCreate to
 * have run first.
 */
package com.mivonia.counterdata.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.fragment.DaySpeedFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityDayByDaySpeed extends GeneralFontTitilliumActivity {
    public Context context; //Context
    public SharedPreferences preferences; //Default preference
    public Toolbar toolbar; //Toolbar
    public ProgressBar progressBar; //Toolbar progressbar
    private ViewPager viewPager;
    /**
     * The starting 2 is replaced in initPreferences; if the extras lack "type", Bundle.getInt
     * returns 0, and that becomes the value.
     */
    public int dataType = 2;


    private void initPreferences() {
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        dataType = getIntent().getExtras().getInt("type");
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setSupportActionBar(toolbar);
        // The title joins the period and day-by-day strings with one space; both are upper-cased
        // with the default locale.
        getSupportActionBar().setTitle(getString(R.string.fragment_period).toUpperCase() + " " + getString(R.string.fragment_daybyday).toUpperCase());

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        // Window.setStatusBarColor needs API 21, so earlier versions keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // There is one page, so getCount returns 1.
        fragments.add(DaySpeedFragment.newInstance());

        return fragments;
    }

    private void setupViewPager() {
        List<Fragment> fragments = createFragments();
        DayByDaySpeedPagerAdapter adapter = new DayByDaySpeedPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Re-runs the whole toolbar setup, title included, on every page selection.
                setupToolbar();
            }
        });
        // The limit equals the page count, so the single page is never destroyed while the pager
        // lives.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity);

        initPreferences();
        setupViewPager();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the help item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_daybydayspeed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when help is handled, which marks the event as consumed; any other item gets
        // whatever the superclass returns.
        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.action_help) {
            // ACTION_VIEW with an http address is resolved by the system to an app that can view
            // web pages.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help.example/maximum-achieved-speed"));
            context.startActivity(browserIntent);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(context).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(context).activityStop(this);
    }

    /**
     * Returns fragments from the list passed in; positions outside 0 to size-1 make getItem throw
     * IndexOutOfBoundsException.
     */
    private class DayByDaySpeedPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public DayByDaySpeedPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
