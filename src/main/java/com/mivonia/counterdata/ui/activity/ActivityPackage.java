/*
 * Shows the package-management screen: one PackageFragment in a ViewPager under a toolbar whose
 * title joins two upper-cased strings. onCreate sets the layout, loads the preferences, builds the
 * pager and then the toolbar. Each time the screen pauses, it refreshes the period settings
 * through TrafficStatsUpdater. It then has a UsageCalculator recalculate three preference keys, so
 * stored values are recomputed whenever the user leaves. Analytics tracking is tied to onStart and
 * onStop.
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
import com.mivonia.counterdata.ui.fragment.PackageFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityPackage extends GeneralFontTitilliumActivity {

    private Context context;
    private SharedPreferences preferences;
    private ViewPager viewPager;
    private SharedPreferences.Editor editor;


    /**
     * onPause hands context, preferences and editor to the updater and the calculator, so this
     * must run in onCreate before any pause can happen.
     */
    private void initPreferences() {
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is the two upper-cased strings joined by one space.
        getSupportActionBar().setTitle(getString(R.string.menu_package).toUpperCase() + " " + getString(R.string.menu_management).toUpperCase());

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
        }
    }

    private List<Fragment> createFragments() {
        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(PackageFragment.newInstance());
        return fragments;
    }

    private void setupViewPager() {
        final List<Fragment> fragments = createFragments();
        final PackagePagerAdapter adapter = new PackagePagerAdapter(getSupportFragmentManager(), fragments);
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
        // A limit equal to the page count keeps every page alive. With one page, the pager uses 1.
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
        // Returns true without inflating anything, so the options menu is shown but holds no
        // items.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Period settings are refreshed before usage is recalculated. Both steps get the same
        // preferences and editor.
        TrafficStatsUpdater.updatePeriodSettings(context, preferences, editor);

        UsageCalculator usageCalculator = new UsageCalculator(context, preferences, editor);
        // Each call recalculates for one key. The same three keys, in the same order, are used on
        // pause by the plan and settings screens.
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
     * Same fixed-list adapter as the other screens: the position indexes the list, and the count
     * is its size.
     */
    private class PackagePagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;


        public PackagePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
