/*
 * Edits notification and usage-warning settings held in the default shared preferences, shown as
 * check boxes and radio buttons. onCreate gets prefs and an editor, and onCreateView inflates the
 * layout, finds and wires the views, and fills them from the stored values. Clicking any view
 * registered with the fragment itself saves the whole form and calls startDataService through
 * ServiceStarter, and onPause repeats both steps. The network-status box has its own listener: it
 * flips its preference and shows or cancels the network-type notification directly, and
 * saveSettings never writes that key.
 */
package com.mivonia.counterdata.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.service.ServiceStarter;
import com.mivonia.counterdata.ui.notification.NetworkTypeNotifier;

public class SettingsFragment extends Fragment implements OnClickListener {

	/**
	 * Prefix for ErrorLogger tags, followed by ".I", ".L" or ".S" for the failing method.
	 */
	private final String TAG = "MFS";

	private View rootView;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Shared by saveSettings and the network-status listener; both finish with apply, which writes
	 * asynchronously.
	 */
	private Editor editor;

	private CheckBox notificationStatus;
	/**
	 * Radio choices are stored as ints: oval 1 and rectangle 2; showIcon1 to showIcon3 as 1 to 3;
	 * showBoth 1, showQuota 2 and showSpeed 3.
	 */
	private RadioButton shapeOval;
	private RadioButton shapeRectangle;
	private RadioButton showIcon1;
	private RadioButton showIcon2;
	private RadioButton showIcon3;
	private RadioButton showBoth;
	private RadioButton showQuota;
	private RadioButton showSpeed;
	private CheckBox networkStatus;

	/**
	 * Each of the thirteen warning boxes has its own boolean key, "prefWarnLimitReach" plus the
	 * three digits from the field name, defaulting to false.
	 */
	private CheckBox warnLimit010;
	private CheckBox warnLimit020;
	private CheckBox warnLimit030;
	private CheckBox warnLimit040;
	private CheckBox warnLimit050;
	private CheckBox warnLimit060;
	private CheckBox warnLimit070;
	private CheckBox warnLimit075;
	private CheckBox warnLimit080;
	private CheckBox warnLimit085;
	private CheckBox warnLimit090;
	private CheckBox warnLimit095;
	private CheckBox warnLimit100;

	/**
	 * Called from onCreate so that prefs and editor exist before onCreateView calls setupViews and
	 * loadSettings.
	 */
	private void initPrefs() {

		context = getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

	}

	/**
	 * Only finds views and attaches listeners; the values come from loadSettings afterwards. If a
	 * lookup fails, the exception is logged with ".I" and the remaining views stay unwired.
	 */
	private void setupViews() {

		try {

			notificationStatus = (CheckBox) rootView
					.findViewById(R.id.checkBoxNotificationStatus);

			shapeOval = (RadioButton) rootView
					.findViewById(R.id.radioIconShapeOval);
			shapeRectangle = (RadioButton) rootView
					.findViewById(R.id.radioIconShapeRectangle);

			showIcon1 = (RadioButton) rootView
					.findViewById(R.id.radioButtonShowIcon1);
			showIcon2 = (RadioButton) rootView
					.findViewById(R.id.radioButtonShowIcon2);
			showIcon3 = (RadioButton) rootView
					.findViewById(R.id.radioButtonShowIcon3);

			showBoth = (RadioButton) rootView
					.findViewById(R.id.radioButtonShowBoth);
			showQuota = (RadioButton) rootView
					.findViewById(R.id.radioButtonShowQuota);
			showSpeed = (RadioButton) rootView
					.findViewById(R.id.radioButtonShowSpeed);

			networkStatus = (CheckBox) rootView
					.findViewById(R.id.checkboxNetworkStatus);

			// The fragment is the listener for all these views, so any click among them goes to
			// onClick, which saves every value, not just the clicked one.
			notificationStatus.setOnClickListener(this);

			shapeOval.setOnClickListener(this);
			shapeRectangle.setOnClickListener(this);

			showIcon1.setOnClickListener(this);
			showIcon2.setOnClickListener(this);
			showIcon3.setOnClickListener(this);

			showBoth.setOnClickListener(this);
			showQuota.setOnClickListener(this);
			showSpeed.setOnClickListener(this);

			warnLimit010 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn010);
			warnLimit020 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn020);
			warnLimit030 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn030);
			warnLimit040 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn040);
			warnLimit050 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn050);
			warnLimit060 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn060);
			warnLimit070 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn070);
			warnLimit075 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn075);
			warnLimit080 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn080);
			warnLimit085 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn085);
			warnLimit090 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn090);
			warnLimit095 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn095);
			warnLimit100 = (CheckBox) rootView
					.findViewById(R.id.checkBoxWarn100);

			warnLimit010.setOnClickListener(this);
			warnLimit020.setOnClickListener(this);
			warnLimit030.setOnClickListener(this);
			warnLimit040.setOnClickListener(this);
			warnLimit050.setOnClickListener(this);
			warnLimit060.setOnClickListener(this);
			warnLimit070.setOnClickListener(this);
			warnLimit075.setOnClickListener(this);
			warnLimit080.setOnClickListener(this);
			warnLimit085.setOnClickListener(this);
			warnLimit090.setOnClickListener(this);
			warnLimit095.setOnClickListener(this);
			warnLimit100.setOnClickListener(this);

			// Decides from the stored flag rather than the box's checked state: when the flag is
			// set it clears it and cancels the notification, otherwise it sets it and shows the
			// notification at once.
			networkStatus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (prefs.getBoolean("prefNetworkStatus", false)) {
						editor.putBoolean(
								"prefNetworkStatus", false)
								.apply();
						NetworkTypeNotifier.cancelNotification(getContext());
					} else {
						editor.putBoolean("prefNetworkStatus",
								true).apply();
						NetworkTypeNotifier.showMaxSpeedNotification(getContext(), prefs,
								prefs.getInt("statusNetwork", 0));
					}

				}

			});

		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), TAG + ".I", e.toString());
		}
	}

	/**
	 * Defaults for absent keys: notifications on, each radio group at 1, and warnings and network
	 * status off. A stored int outside a group's cases checks none of its buttons, and
	 * saveSettings then leaves that key as it was.
	 */
	private void loadSettings() {

		try {

			notificationStatus.setChecked(prefs.getBoolean(
					"prefNotificEnabled", true));

			switch (prefs.getInt("prefNotificShape", 1)) {
			case 1:
				shapeOval.setChecked(true);
				break;
			case 2:
				shapeRectangle.setChecked(true);
				break;
			}

			switch (prefs.getInt("prefNotificPersistV2", 1)) {
			case 1:
				showIcon1.setChecked(true);
				break;
			case 2:
				showIcon2.setChecked(true);
				break;
			case 3:
				showIcon3.setChecked(true);
				break;
			}

			switch (prefs.getInt("prefNotificShows", 1)) {
			case 1:
				showBoth.setChecked(true);
				break;
			case 2:
				showQuota.setChecked(true);
				break;
			case 3:
				showSpeed.setChecked(true);
				break;
			}

			warnLimit010.setChecked(prefs.getBoolean(
					"prefWarnLimitReach010", false));
			warnLimit020.setChecked(prefs.getBoolean(
					"prefWarnLimitReach020", false));
			warnLimit030.setChecked(prefs.getBoolean(
					"prefWarnLimitReach030", false));
			warnLimit040.setChecked(prefs.getBoolean(
					"prefWarnLimitReach040", false));
			warnLimit050.setChecked(prefs.getBoolean(
					"prefWarnLimitReach050", false));
			warnLimit060.setChecked(prefs.getBoolean(
					"prefWarnLimitReach060", false));
			warnLimit070.setChecked(prefs.getBoolean(
					"prefWarnLimitReach070", false));
			warnLimit075.setChecked(prefs.getBoolean(
					"prefWarnLimitReach075", false));
			warnLimit080.setChecked(prefs.getBoolean(
					"prefWarnLimitReach080", false));
			warnLimit085.setChecked(prefs.getBoolean(
					"prefWarnLimitReach085", false));
			warnLimit090.setChecked(prefs.getBoolean(
					"prefWarnLimitReach090", false));
			warnLimit095.setChecked(prefs.getBoolean(
					"prefWarnLimitReach095", false));
			warnLimit100.setChecked(prefs.getBoolean(
					"prefWarnLimitReach100", false));

			// The box mirrors the flag only here; its own listener, not saveSettings, keeps the
			// flag current.
			if (prefs.getBoolean("prefNetworkStatus", false)) {
				networkStatus.setChecked(true);
			} else {
				networkStatus.setChecked(false);
			}

		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), TAG + ".L", e.toString());
		}

	}

	/**
	 * Copies the current view state into the editor and writes it with a single apply.
	 * prefNetworkStatus is left out, since the network-status listener owns it.
	 */
	private void saveSettings() {

		try {

			editor.putBoolean("prefNotificEnabled",
					notificationStatus.isChecked());

			// If no button of a group is checked, no put happens and the stored int stays
			// unchanged.
			if (shapeOval.isChecked()) {
				editor.putInt("prefNotificShape", 1);
			} else if (shapeRectangle.isChecked()) {
				editor.putInt("prefNotificShape", 2);
			}

			if (showIcon1.isChecked()) {
				editor.putInt("prefNotificPersistV2", 1);
			} else if (showIcon2.isChecked()) {
				editor.putInt("prefNotificPersistV2", 2);
			} else if (showIcon3.isChecked()) {
				editor.putInt("prefNotificPersistV2", 3);
			}

			if (showBoth.isChecked()) {
				editor.putInt("prefNotificShows", 1);
			} else if (showQuota.isChecked()) {
				editor.putInt("prefNotificShows", 2);
			} else if (showSpeed.isChecked()) {
				editor.putInt("prefNotificShows", 3);
			}

			editor.putBoolean("prefWarnLimitReach010",
					warnLimit010.isChecked());
			editor.putBoolean("prefWarnLimitReach020",
					warnLimit020.isChecked());
			editor.putBoolean("prefWarnLimitReach030",
					warnLimit030.isChecked());
			editor.putBoolean("prefWarnLimitReach040",
					warnLimit040.isChecked());
			editor.putBoolean("prefWarnLimitReach050",
					warnLimit050.isChecked());
			editor.putBoolean("prefWarnLimitReach060",
					warnLimit060.isChecked());
			editor.putBoolean("prefWarnLimitReach070",
					warnLimit070.isChecked());
			editor.putBoolean("prefWarnLimitReach075",
					warnLimit075.isChecked());
			editor.putBoolean("prefWarnLimitReach080",
					warnLimit080.isChecked());
			editor.putBoolean("prefWarnLimitReach085",
					warnLimit085.isChecked());
			editor.putBoolean("prefWarnLimitReach090",
					warnLimit090.isChecked());
			editor.putBoolean("prefWarnLimitReach095",
					warnLimit095.isChecked());
			editor.putBoolean("prefWarnLimitReach100",
					warnLimit100.isChecked());

			// One apply covers every put above, so the keys are written together.
			editor.apply();

		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), TAG + ".S", e.toString());
		}

	}

	/**
	 * Builds a new ServiceStarter on the current context each time and calls its startDataService.
	 */
	private void updateNotification() {

		ServiceStarter serviceStarter = new ServiceStarter(getContext());
		serviceStarter.startDataService();

	}

	/**
	 * Takes no arguments; the form is filled from the shared preferences.
	 */
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	/**
	 * Public no-argument constructor, needed by the framework to recreate the fragment.
	 */
	public SettingsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);

		// setupViews must come first, since loadSettings uses the view fields it assigns; a
		// failure while loading is caught inside and logged with ".L".
		setupViews();

		loadSettings();

		return rootView;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before onCreateView, which needs prefs for loadSettings.
		initPrefs();

	}

	@Override
	public void onClick(View v) {

		// The clicked view is ignored: the whole form is saved, then the data service is started
		// again.
		saveSettings();

		updateNotification();

	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaving the screen saves the form and starts the data service once more, as a click
		// does.
		saveSettings();

		updateNotification();

	}

}
