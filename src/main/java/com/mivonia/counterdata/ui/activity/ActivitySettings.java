/*
 * Settings screen: one SettingsFragment in a ViewPager under a styled toolbar, set up in the same
 * order as the other screens. When the screen pauses, it refreshes the period settings and
 * recalculates usage for the same three keys. It then asks ServiceStarter to start the data
 * service. Analytics tracking is tied to onStart and onStop.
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
import com.mivonia.counterdata.service.ServiceStarter;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.traffic.UsageCalculator;
import com.mivonia.counterdata.ui.fragment.SettingsFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends GeneralFontTitilliumActivity {

    public Context context;
    public SharedPreferences preferences;
    private ViewPager viewPager;
    public SharedPreferences.Editor editor;


    /**
     * onPause passes these fields to the updater, the calculator and the service starter, so they
     * must be set in onCreate.
     */
    private void initPreferences() {
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_settings).toUpperCase());

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
        }
    }

    private List<Fragment> createFragments() {
        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(SettingsFragment.newInstance());
        return fragments;
    }

    private void setupViewPager() {
        final List<Fragment> fragments = createFragments();
        final SettingsPagerAdapter adapter = new SettingsPagerAdapter(getSupportFragmentManager(), fragments);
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
        // With one page the limit is 1; it grows if more fragments are added.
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
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Refresh, then recalculate, then start the service; this sequence runs on every pause.
        TrafficStatsUpdater.updatePeriodSettings(context, preferences, editor);

        UsageCalculator usageCalculator = new UsageCalculator(context, preferences, editor);
        usageCalculator.calculate("zAVun5dekePH84uDrEg4pU");
        usageCalculator.calculate("sWECatHAwruCrU3Eta8eth");
        usageCalculator.calculate("raP5preprU3H2NUbruCHEp");

        // The service is started only after usage has been recalculated.
        ServiceStarter serviceStarter = new ServiceStarter(context);
        serviceStarter.startDataService();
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
     * Fixed-list adapter: the position indexes the list, and the count is its size.
     */
    private class SettingsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;


        public SettingsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
