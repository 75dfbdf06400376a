/*
 * Shows a single NowFragment page in a ViewPager under a styled toolbar, with a play/pause toggle
 * in the action bar. onCreate sets the layout, then builds the pager, then the toolbar. The
 * toolbar setup also runs again whenever the pager reports a selected page. The playing flag and
 * the two menu items cached in onCreateOptionsMenu stay in step: each tap flips the flag and swaps
 * which item is visible. Analytics tracking starts in onStart and stops in onStop, using the
 * context field that onCreate sets.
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
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.fragment.NowFragment;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityNow extends GeneralFontTitilliumActivity {

    public Context context;
    public SharedPreferences preferences;
    public ViewPager viewPager;
    public Toolbar toolbar;
    public ProgressBar progressBar;
    public SharedPreferences.Editor editor;
    public MenuItem playItem;
    public MenuItem pauseItem;
    /**
     * Starts true to match the menu, where play is hidden on creation. A tap only changes state
     * when it would actually flip this flag, so repeated taps on the same item do nothing.
     */
    public boolean playing = true;


    /**
     * onStart and onStop read context, so this must run in onCreate, which always comes before
     * them in the lifecycle.
     */
    private void initPreferences() {
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Needs setContentView to have run, because both views come from the inflated layout. On
     * Lollipop and later the status bar gets the same color as the toolbar.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_now).toUpperCase());

        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
        }
    }

    /**
     * List order fixes page positions; here there is one page, at position 0.
     */
    private List<Fragment> createFragments() {
        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(NowFragment.newInstance());
        return fragments;
    }

    private void setupViewPager() {
        final List<Fragment> fragments = createFragments();
        final NowPagerAdapter adapter = new NowPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Re-applies the title and colors for each newly selected page.
                setupToolbar();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Setting the limit to the page count keeps every page alive rather than letting the pager
        // destroy distant ones. With one page the limit is 1.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned instance is discarded; the call only makes sure the analytics instance
        // exists for this context.
        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity);
        initPreferences();
        // Both the pager and the toolbar need the layout set above, so neither call may move
        // before setContentView.
        setupViewPager();
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_now, menu);

        // The items are cached so onOptionsItemSelected can toggle them later. Play is hidden
        // because playing starts true.
        playItem = menu.findItem(R.id.action_play);
        playItem.setVisible(false);
        pauseItem = menu.findItem(R.id.action_pause);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // A play tap returns true and consumes the event. A pause tap also falls through to super,
        // which receives any other item as well. Example: playing is true and pause is tapped, so
        // the flag becomes false, play is shown, pause is hidden, and then super runs.
        if (itemId == R.id.action_play) {
            if (!playing) {
                playing = true;

                playItem.setVisible(false);
                pauseItem.setVisible(true);
            }
            return true;
        } else if (itemId == R.id.action_pause) {
            if (playing) {
                playing = false;

                playItem.setVisible(true);
                pauseItem.setVisible(false);
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Serves fragments from a fixed list. getItem indexes the list directly, so getCount must
     * equal the list size or the pager would ask for positions that do not exist.
     */
    private class NowPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;


        public NowPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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


    @Override
    public void onStart() {
        super.onStart();

        //Google library: activity started
        EasyTracker.getInstance(context).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        //Google library: activity stopped
        EasyTracker.getInstance(context).activityStop(this);
    }
}
