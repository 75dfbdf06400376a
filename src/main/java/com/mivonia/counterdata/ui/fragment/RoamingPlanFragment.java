/*
 * Edits the roaming plan's data limit and the amount used. Both are kept as whole megabytes in the
 * default SharedPreferences, under keys made from ROAMING_PLAN_KEY plus a field suffix. onCreate
 * caches preferences, an Editor and the host ViewPager. Each onResume binds the shared plan
 * layout, wires the unit toggles and save-on-edit watchers, and loads both fields through the
 * select methods. MB or GB for each field comes from the unprefixed limitUnits and usedUnits keys,
 * the same keys MobilePlanFragment uses. The Next button sends the pager to page 1.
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

/**
 * Same layout and storage scheme as MobilePlanFragment, differing only in keyBase, the log tag and
 * the Next target.
 */
public class RoamingPlanFragment extends Fragment
{
    /**
     * Only ROAMING_PLAN_KEY serves as a key prefix in this class; the other two appear only as
     * switch labels.
     */
    private static final String WIFI_PLAN_KEY = "raP5preprU3H2NUbruCHEp";
    private static final String MOBILE_PLAN_KEY = "sWECatHAwruCrU3Eta8eth";
    private static final String ROAMING_PLAN_KEY = "zAVun5dekePH84uDrEg4pU";

    /**
     * Joined with a per-method suffix such as .T or .CASL in every ErrorLogger call, so failures
     * can be traced to a method.
     */
    private final String logTag = "MFPR";
    // Prefix of the preference keys this page reads and writes
    private final String keyBase = ROAMING_PLAN_KEY;

    /**
     * Inflated in onCreateView; setupViews, run from onResume, finds every widget through it.
     */
    private View rootView;
    private Context context;
    /**
     * Taken from ActivityPlan.viewPager once in init, and the Next click keeps using this cached
     * reference.
     */
    private ViewPager pager;

    private SharedPreferences prefs;
    /**
     * A single Editor is reused for every put, and each put is committed immediately.
     */
    private Editor editor;

    /**
     * These widget fields are null until setupViews runs, and the load, save and select methods
     * all rely on them being set.
     */
    private TextView limitUnitMbView;
    private TextView limitUnitGbView;
    private EditText limitInput;
    private TextView usedUnitMbView;
    private TextView usedUnitGbView;
    private EditText usedInput;

    public RoamingPlanFragment()
    {
    }

    /**
     * Takes no arguments, because keyBase fixes the plan.
     */
    public static RoamingPlanFragment newInstance() {
        return new RoamingPlanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        // Not attached here; the fragment manager places the returned view in the container.
        rootView = inflater.inflate(R.layout.fragment_plan_shared, container, false);
        return (rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews needs prefs, editor and pager, so init must have run before onResume.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widgets are looked up again and values reloaded on every onResume call, so the fields
        // show what is stored at that moment.
        setupViews();
    }

    private void init()
    {
        // Throws ClassCastException, uncaught, if the host is not an ActivityPlan.
        ActivityPlan activity = (ActivityPlan) getActivity();
        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same default preferences as prefs, so values committed here are visible to later prefs
        // reads.
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pager = activity.viewPager;
    }

    private void setupViews()
    {
        // An exception anywhere below ends setup at that point and is logged as MFPM.T.
        try
        {
            // Title depends on the plan type
            switch (keyBase)
            {
                case WIFI_PLAN_KEY:

                    TextView title = (TextView) rootView.findViewById(R.id.title);

                    title.setText(getString(R.string.title_wifi) +
                                  " " +
                                  getString(R.string.menu_plan));

                    break;

                case MOBILE_PLAN_KEY:

                    title = (TextView) rootView.findViewById(R.id.title);

                    title.setText(getString(R.string.title_mobile) +
                                  " " +
                                  getString(R.string.menu_plan));

                    break;

                case ROAMING_PLAN_KEY:

                    // keyBase is final and equal to ROAMING_PLAN_KEY, so only this case sets the
                    // title: title_roaming, a space, then menu_plan.
                    title = (TextView) rootView.findViewById(R.id.title);

                    title.setText(getString(R.string.title_roaming) +
                                  " " +
                                  getString(R.string.menu_plan));

                    break;
            }

            // Limit

            limitInput = (EditText) rootView.findViewById(R.id.limit);
            // Each edit is saved as it happens. setText in loadLimit also fires this watcher, and
            // saveLimit keeps the stored value for the text loadLimit shows.
            limitInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    saveLimit();
                }
            });
            // Tapping a unit label stores that unit (persist=true) and reloads the limit converted
            // into it.
            limitUnitMbView = (TextView) rootView.findViewById(R.id.limitUnitMB);
            limitUnitMbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectLimitMb(true);
                }
            });
            limitUnitGbView = (TextView) rootView.findViewById(R.id.limitUnitGB);
            limitUnitGbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectLimitGb(true);
                }
            });

            // Used

            usedInput = (EditText) rootView.findViewById(R.id.used);
            // Saves the used amount on every edit. The load done by selectUsed* also triggers it,
            // and saveUsed ignores text equal to the rounded stored value.
            usedInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    saveUsed();
                }
            });
            usedUnitMbView = (TextView) rootView.findViewById(R.id.usedUnitMB);
            usedUnitMbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectUsedMb(true);
                }
            });
            usedUnitGbView = (TextView) rootView.findViewById(R.id.usedUnitGB);
            usedUnitGbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectUsedGb(true);
                }
            });

            // Set up UI

            String limitUnit = prefs.getString("limitUnits",
                                               "MB");

            // Only the exact string "MB" selects MB; any other value selects GB, and a missing key
            // defaults to "MB". persist=false avoids rewriting a unit that was just read.
            if (limitUnit.equals("MB"))
            {
                selectLimitMb(false);
            }
            else
            {
                selectLimitGb(false);
            }

            // The used field follows its own unit key, so it can show GB while the limit shows MB.
            String usedUnit = prefs.getString("usedUnits",
                                              "MB");

            if (usedUnit.equals("MB"))
            {
                selectUsedMb(false);
            }
            else
            {
                selectUsedGb(false);
            }

            // Next

            TextView next = (TextView) rootView.findViewById(R.id.next);
            // Applies the library typeface to the Next label on every resume.
            GeneralFontTitilliumActivity.applyTypeface(getActivity(),
                                                   next);

            next.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Index 1 of the host ViewPager, where MobilePlanFragment's Next uses 2.
                    pager.setCurrentItem(1);
                }
            });
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(),
                                 logTag + ".T",
                                 e.toString());
        }
    }

    /**
     * Reads the limit in megabytes (0 if missing) and shows it as an integer in MB, or in GB as
     * the value divided by 1024f and passed to FloatRounder.roundFloat with 3. For example, a
     * stored 2048 shows "2.0". The setText call fires the limit watcher.
     */
    private void loadLimit()
    {
        try
        {
            if (prefs.getString("limitUnits",
                                "MB").equals("MB"))
            {
                long value = prefs.getLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                                           0);

                limitInput.setText(Long.toString(value));
            }
            else
            {
                float value = prefs.getLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                                            0) / 1024f;
                value = FloatRounder.roundFloat(value,
                                                3);

                limitInput.setText(Float.toString(value));
            }

            // Moves the cursor to the end of the loaded text.
            limitInput.setSelection(limitInput.getText().length());
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(),
                                 logTag + ".CALL",
                                 e.toString());
        }
    }

    /**
     * Commits the limit text as megabytes. Whole-number text is stored directly, and decimal-mode
     * text is multiplied by 1024 and truncated. Empty or unparsable text throws, is logged as
     * MFPM.CASL and writes nothing.
     */
    private void saveLimit()
    {
        try
        {
            // The unit this page shows decides: another page may have changed the shared unit
            // key since this one loaded.
            if (limitInput.getInputType() == InputType.TYPE_CLASS_NUMBER)
            {
                long value = Long.parseLong(limitInput.getText().toString());

                editor.putLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                               value).commit();
            }
            else
            {
                // GB mode lands here because its input type carries TYPE_NUMBER_FLAG_DECIMAL and
                // so is not equal to TYPE_CLASS_NUMBER alone.
                float value = Float.parseFloat(limitInput.getText().toString());
                // Returning on a match keeps the exact megabytes when the text is only the rounded
                // value a load put there. Otherwise, a shown 0.999 would be stored back as
                // (long)1022.976 = 1022.
                if (value == FloatRounder.roundFloat(prefs.getLong(keyBase + "CRukuF2craprAnEMu3rA8a", 0) / 1024f, 3))
                {
                    return; // the text the load shows for the stored MB keeps them
                }
                value *= 1024;

                // For example, 2.5 GB becomes 2560. Fractions of a megabyte are dropped by the
                // cast, so 0.0001 GB stores 0.
                editor.putLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                               (long) value).commit();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(),
                                 logTag + ".CASL",
                                 e.toString());
        }
    }

    /**
     * Same as loadLimit but for the used amount, reading usedUnits and the used key suffix. Its
     * setText triggers saveUsed.
     */
    private void loadUsed()
    {
        try
        {
            if (prefs.getString("usedUnits",
                                "MB").equals("MB"))
            {
                long value = prefs.getLong(keyBase + "3RustARufReCRuzuTRa6h5",
                                           0);

                usedInput.setText(Long.toString(value));
            }
            else
            {
                float value = prefs.getLong(keyBase + "3RustARufReCRuzuTRa6h5",
                                            0) / 1024f;
                value = FloatRounder.roundFloat(value,
                                                3);

                usedInput.setText(Float.toString(value));
            }

            usedInput.setSelection(usedInput.getText().length());
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(),
                                 logTag + ".CALU",
                                 e.toString());
        }
    }

    /**
     * Same conversion as saveLimit for the used field. Parse failures, an empty field among them,
     * are logged as MFPM.CASU, and the stored value stays unchanged.
     */
    private void saveUsed()
    {
        try
        {
            if (usedInput.getInputType() == InputType.TYPE_CLASS_NUMBER)
            {
                long value = Long.parseLong(usedInput.getText().toString());

                editor.putLong(keyBase + "3RustARufReCRuzuTRa6h5",
                               value).commit();
            }
            else
            {
                float value = Float.parseFloat(usedInput.getText().toString());
                // Matches the rounded figure loadUsed displays, so the write triggered by loading
                // in GB is skipped.
                if (value == FloatRounder.roundFloat(prefs.getLong(keyBase + "3RustARufReCRuzuTRa6h5", 0) / 1024f, 3))
                {
                    return; // the text the load shows for the stored MB keeps them
                }
                value *= 1024;

                editor.putLong(keyBase + "3RustARufReCRuzuTRa6h5",
                               (long) value).commit();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(),
                                 logTag + ".CASU",
                                 e.toString());
        }
    }

    /**
     * Highlights MB, restricts the keyboard to whole numbers, optionally commits "MB", then
     * reloads. The type must be set before the reload, because saveLimit branches on it. The unit
     * must be committed first, because loadLimit reads the unit from prefs.
     */
    private void selectLimitMb(boolean persist)
    {
        limitUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
        limitUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));

        limitInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (persist)
        {
            editor.putString("limitUnits",
                             "MB").commit();
        }

        loadLimit();
    }

    /**
     * Highlights GB and allows decimals, so values like 1.5 can be entered. The committed "GB" is
     * later read as GB because it is not "MB".
     */
    private void selectLimitGb(boolean persist)
    {
        limitUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
        limitUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));

        limitInput.setInputType(InputType.TYPE_CLASS_NUMBER |
                                InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (persist)
        {
            editor.putString("limitUnits",
                             "GB").commit();
        }

        loadLimit();
    }

    /**
     * Used-field version of selectLimitMb, writing the usedUnits key.
     */
    private void selectUsedMb(boolean persist)
    {
        usedUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
        usedUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));

        usedInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (persist)
        {
            editor.putString("usedUnits",
                             "MB").commit();
        }

        loadUsed();
    }

    /**
     * Used-field version of selectLimitGb; committing before loadUsed makes the reload show the
     * value in GB.
     */
    private void selectUsedGb(boolean persist)
    {
        usedUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
        usedUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));

        usedInput.setInputType(InputType.TYPE_CLASS_NUMBER |
                               InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (persist)
        {
            editor.putString("usedUnits",
                             "GB").commit();
        }

        loadUsed();
    }
}
