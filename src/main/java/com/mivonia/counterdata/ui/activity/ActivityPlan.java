/*
 * Plan screen with four pages in a fixed order: roaming plan, mobile plan, plan, and plan period.
 * onCreate builds the pager and toolbar, then may jump to a page named by an integer intent extra.
 * When the screen pauses, it refreshes the period settings and then recalculates usage for three
 * preference keys, as the package and settings screens do. Analytics tracking is tied to onStart
 * and onStop.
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
import android.view.Menu;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.traffic.UsageCalculator;
import com.mivonia.counterdata.ui.fragment.PlanFragment;
import com.mivonia.counterdata.ui.fragment.MobilePlanFragment;
import com.mivonia.counterdata.ui.fragment.PlanPeriodFragment;
import com.mivonia.counterdata.ui.fragment.RoamingPlanFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityPlan extends GeneralFontTitilliumActivity {

    public Context context;
    public SharedPreferences preferences;
    public ViewPager viewPager;
    public SharedPreferences.Editor editor;


    /**
     * context, preferences and editor are read in onStart, onStop and onPause, so this must run in
     * onCreate.
     */
    private void initPreferences() {
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_plan).toUpperCase());

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
        }
    }

    /**
     * Uses viewPager, so it must run after setupViewPager. hasExtra guards a missing key, so the
     * default of 0 applies only when the extra is present but is not an int. ViewPager clamps the
     * index to the valid range: 3 opens the plan-period page, and 7 is also clamped to 3.
     */
    private void selectTabFromIntent() {
        if (getIntent().hasExtra("sTeRusufru7recajuzubaV")) {
            final int tabIndex = getIntent().getIntExtra("sTeRusufru7recajuzubaV", 0);
            viewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Positions follow insertion order: 0 is roaming, 1 is mobile, 2 is plan and 3 is plan period.
     * Intent tab indexes refer to these positions.
     */
    private List<Fragment> createFragments() {
        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(RoamingPlanFragment.newInstance());
        fragments.add(MobilePlanFragment.newInstance());
        fragments.add(PlanFragment.newInstance());
        fragments.add(PlanPeriodFragment.newInstance());
        return fragments;
    }

    private void setupViewPager() {
        final List<Fragment> fragments = createFragments();
        final PlanPagerAdapter adapter = new PlanPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setupToolbar();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // A limit of 4 keeps all four pages alive, so switching tabs does not recreate them.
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
        // The toolbar is set after the pager; the tab selection below needs the pager and adapter
        // already in place.
        setupToolbar();

        //显示菜单页面
        selectTabFromIntent();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Period settings are refreshed before the three usage recalculations, with the same
        // preferences and editor.
        TrafficStatsUpdater.updatePeriodSettings(context, preferences, editor);

        final UsageCalculator usageCalculator = new UsageCalculator(context, preferences, editor);
        usageCalculator.calculate("zAVun5dekePH84uDrEg4pU");
        usageCalculator.calculate("sWECatHAwruCrU3Eta8eth");
        usageCalculator.calculate("raP5preprU3H2NUbruCHEp");
    }


    @Override
    protected void onStart() {
        super.onStart();

        //Google library: activity started
        EasyTracker.getInstance(context).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Google library: activity stopped
        EasyTracker.getInstance(context).activityStop(this);
    }

    /**
     * Fixed-list adapter: the position indexes the list, and the count is its size, here 4.
     */
    private class PlanPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;


        public PlanPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
