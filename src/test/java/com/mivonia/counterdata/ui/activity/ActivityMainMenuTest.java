/*
 * Tests the main activity's options menu, donating through the in-app billing service, the prompts
 * the activity shows at launch, and its launch counter. Each test starts the activity after
 * marking the first run done. It then reads dialogs from ShadowDialog, started intents from the
 * activity shadow, and results from the default shared preferences. Store implements the billing
 * interface and records the sku requested and the token consumed, and the purchase test checks
 * both.
 */
package com.mivonia.counterdata.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.mivonia.counterdata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9-J11: the main menu's dialogs, donation, the prompts and launch counting. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainMenuTest {

    /**
     * One day in milliseconds, 86,400,000; for example, now minus 91 * DAY is 91 days ago.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A store that sells: a buy intent for any level, one owned purchase, consumed on request. */
    private static class Store extends IInAppBillingService.Stub {
        /**
         * Set by getBuyIntent, and null until a purchase is started.
         */
        String sku;
        /**
         * Set by consumePurchase to the token it received.
         */
        String consumed;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            this.sku = sku;
            Bundle bundle = new Bundle();
            // The buy intent is wrapped in an immutable PendingIntent; the activity launches it as
            // an intent sender, which the shadow records for getLastIntentSenderRequest.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            // A single owned purchase whose JSON carries only the token "t1"; the purchase test
            // expects it back in consumePurchase.
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList("{\"purchaseToken\":\"t1\"}")));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed = purchaseToken;
            // 0 is the billing API's OK response code, so the activity treats the consumption as
            // done.
            return 0;
        }
    }

    private ActivityMain start() {
        // Unless this key is false, a launch takes its first-run path, which shows a dialog of its
        // own; setting it lets the tests see only the prompts.
        prefs.edit().putBoolean("firstRunAcMa", false).commit();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Idling runs the work the activity posted while starting, so any launch dialogs exist
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the main screen and names the general dialogs it shows by their action. */
    private List<String> dialogsOnStart() {
        // ShadowDialog's list keeps every dialog shown so far in the test, so its size before this
        // start marks where this launch's dialogs begin.
        int before = ShadowDialog.getShownDialogs().size();
        start();
        List<String> kinds = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            TextView action = dialog.findViewById(R.id.generalDialogAction);
            // A dialog without a generalDialogAction view is labelled "Donate"; any other is
            // labelled by its action text, such as "Rate", "Share", "Show" or "Translate".
            kinds.add(action == null ? "Donate" : action.getText().toString());
        }
        return kinds;
    }

    @Test
    public void menuDialogsStartWhatTheyOfferAndShareCutsTheDescription() {
        ActivityMain activity = start();
        // Each row pairs a menu item with the action and data expected on the intent that its
        // dialog's action button starts.
        Object[][] cases = {
                {R.id.action_translation, Intent.ACTION_VIEW, "http://translation.example/collaboration/project?id=12345"},
                {R.id.action_applications, Intent.ACTION_VIEW, "market://search?q=pub:Mivonia"},
                {R.id.action_feedback, Intent.ACTION_SENDTO, "mailto:feedback@example.com"},
                {R.id.action_rate, Intent.ACTION_VIEW, "market://details?id=com.mivonia.counterdata"}};
        for (Object[] item : cases) {
            shadowOf(activity).clickMenuItem((Integer) item[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.generalDialogAction).performClick();
            // One tap on the action button both closes the dialog and starts the intent.
            assertFalse(dialog.isShowing());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(item[1], started.getAction());
            assertEquals(item[2], started.getDataString());
        }

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Data Counter", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String description = activity.getString(R.string.app_description);
        assertTrue(description.length() > 100);
        // The share text keeps the first 96 characters and adds "...", 99 characters in all; the
        // description is checked to be longer than 100 so the cut really happens.
        assertEquals(description.substring(0, 96) + "...", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void donationWithTheUnpaidStoreShowsWhyNothingWasBought() {
        ActivityMain activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_donation);
        ShadowDialog.getLatestDialog().findViewById(R.id.generalDialogLevelTwo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Exception"));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(prefs.getBoolean("deqeququnAyepehetravAswu", false));
    }

    @Test
    public void purchaseCompletesConsumesAndEndsTheDonatePrompt() {
        Store store = new Store();
        // A bindService call with an intent matching this action and package now connects to
        // store, under the given component name.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        ActivityMain activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_donation);
        ShadowDialog.getLatestDialog().findViewById(R.id.generalDialogLevelThree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Level three asks the store for its sku, and the buy intent it returns is launched.
        assertEquals("com.mivonia.counterdata.level3", store.sku);
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());

        // Delivering RESULT_OK with request code 1001 completes the purchase: the activity
        // consumes "t1" from getPurchases and sets the preference to true.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertEquals("t1", store.consumed);
        assertTrue(prefs.getBoolean("deqeququnAyepehetravAswu", false));
        // In the next test, an age of 91 days on this timestamp brings the "Donate" prompt; after
        // a purchase it no longer does.
        prefs.edit().putLong("deqeququnAyespaphuDrafre", System.currentTimeMillis() - 91 * DAY).commit();
        assertFalse(dialogsOnStart().contains("Donate"));
    }

    @Test
    public void promptsShowByAgeOnWifiOnceEach() {
        long now = System.currentTimeMillis();
        // An age of 91 days with no Wi-Fi network reported yields only the "Donate" prompt.
        prefs.edit().putLong("deqeququnAyespaphuDrafre", now - 91 * DAY).commit();
        assertEquals(Collections.singletonList("Donate"), dialogsOnStart());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Reports a connected Wi-Fi network; the arguments are the detailed state, type, subtype,
        // availability and state.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi, "Rate" and "Share" follow, "Donate" stays away, and a further start shows none
        // of them, so each prompt shows once.
        assertEquals(Arrays.asList("Rate", "Share"), dialogsOnStart());
        assertEquals(Collections.emptyList(), dialogsOnStart());

        // Moving the same timestamp to 121 days ago brings a prompt whose action reads "Show",
        // again for one launch only.
        prefs.edit().putLong("deqeququnAyespaphuDrafre", now - 121 * DAY).commit();
        assertEquals(Collections.singletonList("Show"), dialogsOnStart());
        assertEquals(Collections.emptyList(), dialogsOnStart());

        // Moving two further timestamps to 181 days ago brings "Show" and "Donate" back together,
        // once more for a single launch.
        prefs.edit().putLong("deqeququnAyeTHudaZastaph", now - 181 * DAY).putLong("deqeququnAyephUprAzaVuCu", now - 181 * DAY).commit();
        assertEquals(Arrays.asList("Show", "Donate"), dialogsOnStart());
        assertEquals(Collections.emptyList(), dialogsOnStart());
    }

    @Test
    public void translationDialogShowsOnceOnTheLaunchAfterTheTwentyFifth() {
        prefs.edit().putInt("trumaSW4TREdRek8Theyac", 24).commit();
        assertEquals(Collections.emptyList(), dialogsOnStart()); // the 25th launch
        assertEquals(Collections.singletonList("Translate"), dialogsOnStart());
        assertEquals(Collections.emptyList(), dialogsOnStart());
        // Three starts from 24 end at 26, not 27: the start after the translation dialog no longer
        // raises the count.
        assertEquals(26, prefs.getInt("trumaSW4TREdRek8Theyac", 0));
    }
}
