/*
 * Runs the main screen: a three-page ViewPager for roaming, mobile and Wi-Fi usage that opens on
 * the mobile page, with the toolbar title following currentPage. onCreate sets up preferences,
 * first-run prompts, the pager, the title and a launch count. Each onStart logs settings, binds
 * the in-app billing service, rebuilds the prompt scheduler and starts the apps and data services;
 * onStop unbinds. Donations flow from DonateDialog through messageHandler to startPurchase, and a
 * successful result comes back to onActivityResult, which consumes owned items. While the activity
 * is resumed, a package-scoped broadcast makes every page reload.
 */
package com.mivonia.counterdata.ui.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.prefs.RatingPrompter;
import com.mivonia.counterdata.service.ServiceStarter;
import com.mivonia.counterdata.ui.dialog.ImportantDialog;
import com.mivonia.counterdata.ui.dialog.PlanDialog;
import com.mivonia.counterdata.ui.fragment.MainFragment;
import com.mivonia.counterdata.ui.fragment.RoamingFragment;
import com.mivonia.counterdata.ui.fragment.WifiFragment;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.library.general.dialog.ApplicationsDialog;
import com.mivonia.library.general.dialog.DonateDialog;
import com.mivonia.library.general.dialog.FeedbackDialog;
import com.mivonia.library.general.dialog.RateDialog;
import com.mivonia.library.general.dialog.TranslationDialog;
import com.mivonia.library.general.dialog.VersionPrefs;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;
import com.mivonia.library.general.prompt.PromptScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ActivityMain extends GeneralFontTitilliumActivity {
    private final boolean enabled = true;
    private ViewPager viewPager; //Viewpager
    private MainPagerAdapter pagerAdapter; //Pager adapter
    /**
     * Stays in step with the pager only through onPageSelected; updateTitle,
     * openColorDialogOfCurrentPage and onKeyDown all read it.
     */
    private int currentPage; //Current page(0 = Roaming, 1 = Mobile, 2 = WiFi)
    private MenuItem donationItem; //Donation menu item
    public Context context; //Context
    public RoamingFragment roamingFragment; //Roaming fragment
    public MainFragment mobileFragment; //Mobile fragment
    public WifiFragment wifiFragment; //WiFi fragment
    public SharedPreferences preferences; //Default preference
    public SharedPreferences.Editor editor; //Editor
    /**
     * Every broadcast that matches the filter from registerPackageReceiver reloads all three
     * pages; it is registered only between onResume and onPause.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragments();
        }
    };

    //In app purchase
    final int purchaseRequestCode = 1001;
    private IInAppBillingService billingService;
    private PromptScheduler promptScheduler;

    /**
     * Descriptions over 100 characters keep their first 96 plus "...": a 150-character text
     * becomes 99 characters. Request code 1 is not handled by onActivityResult, which acts only on
     * purchaseRequestCode.
     */
    private void shareApp(String title, String description) {
        if (description.length() > 100)
            description = description.substring(0, 96) + "...";

        Intent intent = new AppInviteInvitation.IntentBuilder(title)
                .setMessage(description)
                .build();
        startActivityForResult(intent, 1);
    }

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Delivered on the main thread after bindService in bindBillingService, so
            // promptScheduler already exists when this runs.
            billingService = IInAppBillingService.Stub.asInterface(service);
            // The scheduler first updates its state, then decides whether to offer the donate
            // dialog; that dialog reports the chosen level back through messageHandler.
            promptScheduler.checkPrompts();
            if (promptScheduler.shouldShowPrompt())
                DonateDialog.showDonateDialog(messageHandler, context, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that unbindBillingService skips unbinding once the connection is lost.
            billingService = null;
        }
    };

    /**
     * The product id is the package name plus ".level" and the level, so level 2 gives
     * "<package>.level2". The request is made at billing API version 3 with a random payload. Any
     * exception, including one from calling before the service connects, is shown as a toast.
     */
    private void startPurchase(int level) {
        try {
            String developerPayload = UUID.randomUUID().toString();
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                    getPackageName() + ".level" + level, "inapp", developerPayload);
            PendingIntent purchasePendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            IntentSender pendingIntent = purchasePendingIntent.getIntentSender();
            // Launching with purchaseRequestCode routes the purchase result to onActivityResult.
            startIntentSenderForResult(pendingIntent, purchaseRequestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK purchase is acted on; cancelled or failed purchases are ignored.
        if (requestCode == purchaseRequestCode) {
            if (resultCode == RESULT_OK) {
                try {
                    // Consumes owned items first, then tells the scheduler the prompt was
                    // accepted.
                    restorePurchases();
                    promptScheduler.markAccepted();
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void handleFirstRun() {
        //Check if first run
        if (preferences.getBoolean("firstRunAcMa", true)) {
            // Each flag is cleared before its screen is shown, so the prompt appears only once
            // even if the user leaves it.
            editor.putBoolean("firstRunAcMa", false).apply();
            VersionPrefs.clearVersionFlag(context, editor);

            //If stat permission in not granted, open plan activity
            if (!DataUsagePermission.isStatsGranted(preferences))
                startActivity(new Intent(context, ActivityPlan.class));
            else
                PlanDialog.show(context);
        } else if (!DataUsagePermission.isStatsGranted(preferences) && preferences.getBoolean("sT85re2etrubreruHezavE", true)) {
            editor.putBoolean("sT85re2etrubreruHezavE", false).apply();
            ImportantDialog.show(context);
        }
    }

    /**
     * Logs each notification and limit-warning setting at every onStart, using the same defaults
     * as the reads elsewhere in this method, so unset keys log as their default values.
     */
    private void logSettings() {
        ErrorLogger.logInfo(context, "Settings:NotificEnabled", Boolean.toString(preferences.getBoolean("prefNotificEnabled", true)));
        ErrorLogger.logInfo(context, "Settings:NotificationPersistent", Integer.toString(preferences.getInt("prefNotificPersistV2", 1)));

        ErrorLogger.logInfo(context, "Settings:NetworkStatus", Boolean.toString(preferences.getBoolean("prefNetworkStatus", false)));
        ErrorLogger.logInfo(context, "Settings:NotificShows", Integer.toString(preferences.getInt("prefNotificShows", 1)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach010", Boolean.toString(preferences.getBoolean("prefWarnLimitReach010", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach020", Boolean.toString(preferences.getBoolean("prefWarnLimitReach020", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach030", Boolean.toString(preferences.getBoolean("prefWarnLimitReach030", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach040", Boolean.toString(preferences.getBoolean("prefWarnLimitReach040", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach050", Boolean.toString(preferences.getBoolean("prefWarnLimitReach050", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach060", Boolean.toString(preferences.getBoolean("prefWarnLimitReach060", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach070", Boolean.toString(preferences.getBoolean("prefWarnLimitReach070", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach075", Boolean.toString(preferences.getBoolean("prefWarnLimitReach075", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach085", Boolean.toString(preferences.getBoolean("prefWarnLimitReach085", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach090", Boolean.toString(preferences.getBoolean("prefWarnLimitReach090", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach095", Boolean.toString(preferences.getBoolean("prefWarnLimitReach095", false)));
        ErrorLogger.logInfo(context, "Settings:WarnLimitReach100", Boolean.toString(preferences.getBoolean("prefWarnLimitReach100", false)));
    }

    @SuppressLint("CommitPrefEdits")
    private void initPreferences() {
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private void updateTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only pages 0, 1 and 2 change the title and log the page; any other value leaves the
        // title unchanged.
        switch (currentPage) {
            case 0:
                getSupportActionBar().setTitle(getString(R.string.title_roaming).toUpperCase());
                ErrorLogger.logInfo(context, "Fragment", "Roaming");
                break;
            case 1:
                getSupportActionBar().setTitle(getString(R.string.title_mobile).toUpperCase());
                ErrorLogger.logInfo(context, "Fragment", "Mobile");
                break;
            case 2:
                getSupportActionBar().setTitle(getString(R.string.title_wifi).toUpperCase());
                ErrorLogger.logInfo(context, "Fragment", "Wi-Fi");
                break;
        }

        //Change statusbar color on Lollipop
        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
    }

    private void openColorDialogOfCurrentPage() {
        // Uses the fragment references stored in createFragments, chosen by the same 0, 1, 2 page
        // order.
        switch (currentPage) {
            case 0:
                roamingFragment.openColorDialog();
                break;
            case 1:
                mobileFragment.openColorDialog();
                break;
            case 2:
                wifiFragment.openColorDialog();
                break;
        }
    }

    private List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        roamingFragment = RoamingFragment.newInstance();
        mobileFragment = MainFragment.newInstance();
        wifiFragment = WifiFragment.newInstance();

        // Insertion order defines the page indices used by currentPage, updateTitle,
        // openColorDialogOfCurrentPage and refreshFragments.
        fragments.add(roamingFragment);
        fragments.add(mobileFragment);
        fragments.add(wifiFragment);

        return fragments;
    }

    private void setupViewPager() {
        List<Fragment> fragments = createFragments();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);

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
                currentPage = position;
                updateTitle();
            }
        });
        // A limit of 3 with three pages keeps every page alive once created.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(pagerAdapter);
        // Opens on the mobile page; onKeyDown treats index 1 as the home page.
        viewPager.setCurrentItem(1);
    }

    private void registerPackageReceiver() {
        // Only intents whose action is the package name plus ".MSD" reach packageReceiver.
        String action = getPackageName() + ".MSD";
        registerReceiver(packageReceiver, new IntentFilter(action));
    }

    private void unregisterPackageReceiver() {
        unregisterReceiver(packageReceiver);
    }

    private void refreshFragments() {
        // Calls onResume directly on each page to make it reload; this assumes exactly three pages
        // in the adapter.
        pagerAdapter.getItem(0).onResume();
        pagerAdapter.getItem(1).onResume();
        pagerAdapter.getItem(2).onResume();
    }

    /**
     * Created without a Looper argument while the activity is being built, so it handles messages
     * on the main thread. Messages whose what equals one of the three donation levels start a
     * purchase; any other message, or null, is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage != null)
                if (inputMessage.what == DonateDialog.levelOne) {
                    startPurchase(DonateDialog.levelOne);
                } else if (inputMessage.what == DonateDialog.levelTwo) {
                    startPurchase(DonateDialog.levelTwo);
                } else if (inputMessage.what == DonateDialog.levelThree) {
                    startPurchase(DonateDialog.levelThree);
                }
        }
    };

    private void bindBillingService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is needed because bindService rejects implicit service intents from
        // API 21.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        // The scheduler is rebuilt on every onStart, and onServiceConnected reads it only after this
        // method returns.
        promptScheduler = new PromptScheduler(context, preferences, editor,"Data Counter", true);
    }

    private void unbindBillingService() {
        // Unbinds only while connected; the reference is set in onServiceConnected and cleared in
        // onServiceDisconnected.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    private void restorePurchases() {
        try {
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means the query succeeded; any other code throws, which the
            // catch turns into a toast.
            if (response == 0) {
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (String purchaseData : purchaseDataList) {
                    JSONObject o = new JSONObject(purchaseData);
                    // Reads "token", falling back to "purchaseToken" when absent; consuming it
                    // lets the same level be bought again.
                    String purchaseToken = o.optString("token", o.optString("purchaseToken"));
                    billingService.consumePurchase(3, getPackageName(), purchaseToken);
                }
            } else {
                throw new Exception("Error");
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity);

        initPreferences();
        // Runs before the pager is built, so the plan activity or a dialog may open above a screen
        // that is still being set up.
        handleFirstRun();
        setupViewPager();
        updateTitle();

        RatingPrompter ratingPrompter = new RatingPrompter(context, preferences, editor);
        // Counts one launch per onCreate, not per onStart.
        ratingPrompter.recordLaunch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        donationItem = menu.findItem(R.id.action_donation);
        // Keeps the donation item visible in the toolbar rather than in the overflow menu.
        donationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves the activity only from the mobile page; on the roaming or Wi-Fi page it
            // returns to the mobile page and consumes the key.
            if (currentPage == 1)
                ret = super.onKeyDown(keyCode, event);
            else
                viewPager.setCurrentItem(1);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Each handled item logs its name under the same tag and returns true; unknown items fall
        // through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_translation:
                TranslationDialog.showTranslationDialog(context, true, "http://translation.example/collaboration/project?id=12345");
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Translation");
                break;

            case R.id.action_color:
                openColorDialogOfCurrentPage();
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Color");
                break;

            case R.id.action_donation:
                DonateDialog.showDonateDialog(messageHandler, context, true);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Donate");
                break;

            case R.id.action_applications:
                ApplicationsDialog.showApplicationsDialog(context, true);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Applications");
                break;

            case R.id.action_feedback:
                FeedbackDialog.showFeedbackDialog(context, true, false, "Data Counter");
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Feedback");
                break;

            case R.id.action_rate:
                RateDialog.showRateDialog(context, true, false, "Data Counter");
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Rate");
                break;

            case R.id.action_share:
                shareApp(getString(R.string.app_name), getString(R.string.app_description));
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Share");
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerPackageReceiver in onResume, so broadcasts are received only while
        // the activity is in the foreground.
        unregisterPackageReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPackageReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(context).activityStart(this);
        logSettings();

        // A new bind happens on every start and is undone in onStop, so a fresh scheduler exists
        // before each connection callback.
        bindBillingService();

        //Start the apps and data services
        ServiceStarter serviceStarter = new ServiceStarter(context);
        // The apps service and the data service are started on every onStart.
        serviceStarter.startAppsService();
        serviceStarter.startDataService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindBillingService();
        EasyTracker.getInstance(context).activityStop(this);
    }

    /**
     * Serves a fixed page list; getItem(position) throws IndexOutOfBoundsException outside 0 to
     * size-1.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
