/*
 * Shows the day-by-day data fragment in a one-page ViewPager under a coloured toolbar, and reports
 * start and stop to EasyTracker. onCreate inflates the shared activity layout, then
 * initPreferences reads the launching intent's "type" extra into dataType. setupViewPager builds
 * the page and its adapter, keeping the pager in a field. setupToolbar installs the toolbar and
 * colours but sets no title. onStart and onStop pass the context stored by initPreferences to
 * EasyTracker, so they rely on onCreate having run before them.
 */
package com.mivonia.counterdata.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.fragment.DayByDayDataFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityDayByDayData extends GeneralFontTitilliumActivity {
    public Context context; //Context
    public SharedPreferences preferences; //Default preference
    public Toolbar toolbar; //Toolbar
    public ProgressBar progressBar; //Toolbar progressbar
    private ViewPager viewPager;
    /**
     * Starts at 2 but is always overwritten in initPreferences, so the starting value is seen only
     * before onCreate runs.
     */
    public int dataType = 2;

    private void initPreferences() {
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Bundle.getInt yields 0 when "type" is absent from the extras, so in that case dataType
        // becomes 0, not the starting 2.
        dataType = getIntent().getExtras().getInt("type");
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // No setTitle call follows, so the action bar keeps the title it already had.
        setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        // setStatusBarColor is available only from API 21; below that, the theme's status bar
        // colour stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // There is only one page, so getCount returns 1 and the page limit below is 1.
        fragments.add(DayByDayDataFragment.newInstance());

        return fragments;
    }

    private void setupViewPager() {
        List<Fragment> fragments = createFragments();
        DayByDayDataPagerAdapter adapter = new DayByDayDataPagerAdapter(getSupportFragmentManager(), fragments);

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
                // Reapplies the toolbar and colours whenever a page is selected; with one page
                // that is position 0 only.
                setupToolbar();
            }
        });
        // The limit matches the page count, so every created page stays in memory.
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
        // Runs after the pager is set up, so the toolbar is configured whether or not a selection
        // callback fires first.
        setupToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // context was set to this activity in initPreferences during onCreate.
        EasyTracker.getInstance(context).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(context).activityStop(this);
    }

    /**
     * Serves fragments from the list given at construction; getItem throws
     * IndexOutOfBoundsException outside 0 to size-1.
     */
    private class DayByDayDataPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public DayByDayDataPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
