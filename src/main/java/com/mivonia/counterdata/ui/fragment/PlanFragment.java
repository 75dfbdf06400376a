/*
 * Lets the user enter a data limit and a used amount, each shown in MB or GB, and keeps both as MB
 * counts (longs) in the default shared preferences. onCreate runs init to fetch prefs, an editor
 * and the host activity's pager, onCreateView inflates the layout, and onResume runs setupViews,
 * which wires the inputs and then restores each unit. Each select method restyles the two unit
 * toggles, sets the field's input type, may store the unit and reloads the field. That reload
 * fires the text watcher, whose save method reads the input type to decide whether the text is MB
 * or GB.
 */
package com.mivonia.counterdata.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.ui.activity.ActivityPlan;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;
import com.mivonia.library.general.rounding.FloatRounder;

public class PlanFragment extends Fragment {

	/**
	 * Prefix for every ErrorLogger tag here; each method appends its own suffix, such as ".T" or
	 * ".CASL".
	 */
	private final String logTag = "MFPW";

	private View rootView;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * One editor, reused for every write in this class; each put is followed by commit, so writes
	 * happen synchronously.
	 */
	private Editor editor;

	private TextView usedUnitMbView;
	private TextView usedUnitGbView;
	private TextView limitUnitMbView;
	private TextView limitUnitGbView;

	/**
	 * The input type of each field doubles as its unit state: a plain number type means MB, a
	 * number type with the decimal flag means GB, and the save methods read it back.
	 */
	private EditText limitInput;
	private EditText usedInput;

	private ViewPager pager;

	/**
	 * The host must be an ActivityPlan, since its viewPager is read here; runs from onCreate, so
	 * prefs, editor and pager exist before setupViews.
	 */
	private void init() {

		ActivityPlan activity = (ActivityPlan) getActivity();
		context = getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		pager = activity.viewPager;

	}

	/**
	 * Runs on each onResume. Watchers and click listeners are attached before the stored units are
	 * applied, so the setText inside loadLimit and loadUsed already reaches saveLimit and
	 * saveUsed. Any exception is logged with ".T" and skips the rest of the setup.
	 */
	private void setupViews() {

		try {

			// The selector is a fixed key, so only its matching title is set
			switch ("raP5preprU3H2NUbruCHEp") {
			case "raP5preprU3H2NUbruCHEp":
				TextView title = (TextView) rootView.findViewById(R.id.title);
				title.setText(getString(R.string.title_wifi) + " "
						+ getString(R.string.menu_plan));
				break;
			case "sWECatHAwruCrU3Eta8eth":
				title = (TextView) rootView.findViewById(R.id.title);
				title.setText(getString(R.string.title_mobile) + " "
						+ getString(R.string.menu_plan));
				break;
			case "zAVun5dekePH84uDrEg4pU":
				title = (TextView) rootView.findViewById(R.id.title);
				title.setText(getString(R.string.title_roaming) + " "
						+ getString(R.string.menu_plan));
				break;
			}

			limitInput = (EditText) rootView.findViewById(R.id.limit);
			limitInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					saveLimit();
				}
			});
			limitUnitMbView = (TextView) rootView.findViewById(R.id.limitUnitMB);
			limitUnitMbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectLimitMb(true);
				}
			});
			limitUnitGbView = (TextView) rootView.findViewById(R.id.limitUnitGB);
			limitUnitGbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectLimitGb(true);
				}
			});

			usedInput = (EditText) rootView.findViewById(R.id.used);
			usedInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					saveUsed();
				}
			});
			usedUnitMbView = (TextView) rootView.findViewById(R.id.usedUnitMB);
			usedUnitMbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectUsedMb(true);
				}
			});
			usedUnitGbView = (TextView) rootView.findViewById(R.id.usedUnitGB);
			usedUnitGbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectUsedGb(true);
				}
			});

			// A missing unit key counts as MB, and any stored value other than "MB" picks GB;
			// persist is false so restoring does not rewrite the key.
			if (prefs.getString("limitUnits", "MB")
					.equals("MB")) {
				selectLimitMb(false);
			} else {
				selectLimitGb(false);
			}
			if (prefs.getString("usedUnits", "MB")
					.equals("MB")) {
				selectUsedMb(false);
			} else {
				selectUsedGb(false);
			}

			TextView next = (TextView) rootView.findViewById(R.id.next);
			GeneralFontTitilliumActivity.applyTypeface(getActivity(), next);
			next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Moves the host pager to its item at index 3; the pager comes from init.
					pager.setCurrentItem(3);

				}
			});

		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), logTag + ".T", e.toString());
		}

	}

	/**
	 * setText fires the limit watcher, and saveLimit keeps the stored value for the text shown here.
	 * In GB mode the amount is divided by 1024, e.g. 1536 stored shows as 1.5.
	 */
	private void loadLimit() {

		try {

			if (prefs.getString("limitUnits", "MB")
					.equals("MB")) {

				// MB mode shows the stored count as it is, with 0 when the key is absent.
				long value = prefs.getLong(
						"raP5preprU3H2NUbruCHEpCRukuF2craprAnEMu3rA8a", 0L);
				limitInput.setText(Long.toString(value));

			} else {
				// saveLimit recomputes this same expression to recognise text produced by this
				// load.
				float value = FloatRounder.roundFloat(
						prefs.getLong("raP5preprU3H2NUbruCHEpCRukuF2craprAnEMu3rA8a", 0L)
								/ 1024F, 3);
				limitInput.setText(Float.toString(value));
			}
			// Puts the cursor after the last character of the new text.
			limitInput.setSelection(limitInput.getText().length());

		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), logTag + ".CALL", e.toString());
		}

	}

	/**
	 * Same as loadLimit for the used amount, and setText here likewise goes through the used
	 * watcher.
	 */
	private void loadUsed() {

		try {

			if (prefs.getString("usedUnits", "MB")
					.equals("MB")) {

				long value = prefs.getLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5",
						0L);
				usedInput.setText(Long.toString(value));

			} else {
				float value = FloatRounder.roundFloat(
						prefs.getLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5", 0L)
								/ 1024F, 3);
				usedInput.setText(Float.toString(value));
			}
			usedInput.setSelection(usedInput.getText().length());

		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), logTag + ".CALU", e.toString());
		}

	}

	/**
	 * Called by the limit watcher after every edit, including the one caused by setText in
	 * loadLimit. Empty text, a lone "." or a number too large for a long makes the parse throw;
	 * the exception is logged with ".CASL" and nothing is stored.
	 */
	private void saveLimit() {

		try {
			// The unit this page shows decides: another page may have changed the shared unit key
			// since this one loaded.
			if (limitInput.getInputType() == InputType.TYPE_CLASS_NUMBER) {

				// Only the plain number type takes this branch; GB mode adds the decimal flag, so
				// its input type differs and it goes to the else branch.
				long value = Long.parseLong(limitInput.getText().toString());
				editor.putLong("raP5preprU3H2NUbruCHEpCRukuF2craprAnEMu3rA8a", value).commit();

			} else {
				float value = Float.parseFloat(limitInput.getText().toString());
				if (value == FloatRounder.roundFloat(prefs.getLong("raP5preprU3H2NUbruCHEpCRukuF2craprAnEMu3rA8a", 0L) / 1024F, 3))
					return; // the text loadLimit shows for the stored MB keeps them
				// Typed GB becomes MB and the cast drops the fraction: 1.5 gives 1536, while 1.3
				// gives about 1331.2 and stores 1331.
				value = value * 1024;
				editor.putLong("raP5preprU3H2NUbruCHEpCRukuF2craprAnEMu3rA8a", (long) value)
						.commit();

			}
		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), logTag + ".CASL", e.toString());
		}
	}

	/**
	 * Mirror of saveLimit for the used field, logging failures with ".CASU". A typed GB value
	 * equal to the rounded stored one is not saved, so the stored MB stays.
	 */
	private void saveUsed() {

		try {
			if (usedInput.getInputType() == InputType.TYPE_CLASS_NUMBER) {

				long value = Long.parseLong(usedInput.getText().toString());
				editor.putLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5", value).commit();

			} else {
				float value = Float.parseFloat(usedInput.getText().toString());
				if (value == FloatRounder.roundFloat(prefs.getLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5", 0L) / 1024F, 3))
					return; // the text loadUsed shows for the stored MB keeps them
				// Same conversion as saveLimit: 2.25 GB is stored as 2304 MB.
				value = value * 1024;
				editor.putLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5", (long) value)
						.commit();

			}
		} catch (Exception e) {
			ErrorLogger.logError(getActivity(), logTag + ".CASU", e.toString());
		}
	}

	/**
	 * persist is true from the MB toggle's click and false from setupViews. The input type is set
	 * before loadLimit because loadLimit's setText runs saveLimit, which picks its parse path from
	 * that type. Switching from GB to MB thus writes back the same stored count, and switching to
	 * GB returns early at the equality check.
	 */
	private void selectLimitMb(boolean persist) {

		limitUnitMbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_blue));
		limitUnitGbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_bluegrey_1));
		limitInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (persist)
			editor.putString("limitUnits", "MB")
					.commit();
		loadLimit();

	}

	/**
	 * GB counterpart of selectLimitMb; the decimal flag lets the field take fractions and sends
	 * saveLimit to its GB branch.
	 */
	private void selectLimitGb(boolean persist) {

		limitUnitMbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_bluegrey_1));
		limitUnitGbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_blue));
		limitInput
				.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		if (persist)
			editor.putString("limitUnits", "GB")
					.commit();
		loadLimit();

	}

	/**
	 * Same steps as selectLimitMb, for the used field and the "usedUnits" key.
	 */
	private void selectUsedMb(boolean persist) {

		usedUnitMbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_blue));
		usedUnitGbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_bluegrey_1));
		usedInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (persist)
			editor.putString("usedUnits", "MB").commit();
		loadUsed();

	}

	/**
	 * Same steps as selectLimitGb, for the used field.
	 */
	private void selectUsedGb(boolean persist) {

		usedUnitMbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_bluegrey_1));
		usedUnitGbView.setBackground(getResources().getDrawable(
				R.drawable.fragment_shape_blue));
		usedInput
				.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		if (persist)
			editor.putString("usedUnits", "GB").commit();
		loadUsed();

	}

	/**
	 * Takes no arguments; everything the page shows comes from the shared preferences.
	 */
	public static PlanFragment newInstance() {
		return new PlanFragment();
	}

	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment.
	 */
	public PlanFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached here; the fragment manager adds the returned view to the container.
		rootView = inflater.inflate(R.layout.fragment_plan_shared, container,
				false);

		return rootView;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init needs the host activity, which is attached by the time onCreate runs.
		init();

	}

	@Override
	public void onResume() {
		super.onResume();

		// setupViews needs rootView and prefs, so onCreateView and onCreate must have run before
		// this.
		setupViews();

	}

}
