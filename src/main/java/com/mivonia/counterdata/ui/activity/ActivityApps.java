/*
 * Hosts the apps fragment in a one-page ViewPager under a coloured toolbar, and reports start and
 * stop to EasyTracker. onCreate inflates the shared activity layout and runs initPreferences,
 * setupViewPager and setupToolbar in that order. initPreferences stores context, preferences and
 * an editor. setupViewPager builds the page list and its adapter. setupToolbar installs the
 * toolbar with an upper-cased title and the main colour. onStart and onStop pass the context set
 * in initPreferences to EasyTracker, so they depend on onCreate having run first.
 */
package com.mivonia.counterdata.ui.activity;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.fragment.AppsFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityApps extends GeneralFontTitilliumActivity {
    public Context context;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public Toolbar toolbar;
    public ProgressBar progressBar;

    @SuppressLint("CommitPrefEdits")
    private void initPreferences() {
        // context must be set here, in onCreate, before onStart passes it to EasyTracker.getInstance.
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The editor is opened once and kept in a public field; its changes take effect only when
        // a caller applies or commits them.
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private void setupToolbar() {
        // The views are looked up again on every call, so this method can run both from onCreate
        // and from onPageSelected; setSupportActionBar then re-binds the same toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setSupportActionBar(toolbar);
        // The title is the apps menu string upper-cased with the default locale, so its casing
        // follows the device language rules.
        getSupportActionBar().setTitle(getString(R.string.menu_apps).toUpperCase());

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        // Window.setStatusBarColor exists only from API 21, so older devices keep the status bar
        // colour from the theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // There is a single page, so the adapter's getCount returns 1 and the only valid position
        // is 0.
        fragments.add(AppsFragment.newInstance());

        return fragments;
    }

    private void setupViewPager() {
        List<Fragment> fragments = createFragments();
        AppsPagerAdapter adapter = new AppsPagerAdapter(getSupportFragmentManager(), fragments);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection reapplies the toolbar title and colours; with one page this can
                // only happen for position 0.
                setupToolbar();
            }
        });
        // The limit equals the page count (1 here), so every page stays loaded once created.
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
        // The toolbar is set up after the pager, so the title and colours are in place whether or
        // not a page-selection callback fires.
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu counts as created but shows
        // no items.
        return true;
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
     * Returns fragments straight from the list passed in; getItem throws IndexOutOfBoundsException
     * for a position outside 0 to size-1.
     */
    private class AppsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        AppsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
