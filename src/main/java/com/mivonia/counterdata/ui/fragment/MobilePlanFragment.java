/*
 * Edits one plan's data limit and the amount already used. Both are stored as whole megabytes in
 * the default SharedPreferences, under keys made from keyBase plus a fixed suffix. onCreate caches
 * the preferences, a single Editor and the host activity's ViewPager. Each onResume then binds the
 * shared plan layout, attaches watchers that save on every edit, and loads both fields through the
 * unit select methods. The MB or GB choice for each field lives in the limitUnits and usedUnits
 * keys, which have no keyBase prefix, so RoamingPlanFragment reads and writes the same choice. The
 * Next button moves the pager to page 2.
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
 * The value of keyBase alone decides which plan's stored values this page edits and which title it
 * shows.
 */
public class MobilePlanFragment
        extends Fragment
{
    /**
     * Only the constant equal to keyBase is used as a key prefix here; the other two serve as
     * switch labels in setupViews.
     */
    private static final String ROAMING_PLAN_KEY = "zAVun5dekePH84uDrEg4pU";
    private static final String MOBILE_PLAN_KEY = "sWECatHAwruCrU3Eta8eth";
    private static final String WIFI_PLAN_KEY = "raP5preprU3H2NUbruCHEp";

    /**
     * Each catch block logs this tag joined with a short suffix (.T, .CALL, .CASL, .CALU, .CASU),
     * so ErrorLogger entries show which method failed.
     */
    private final String logTag = "MFPM";

    // Prefix of the preference keys this page reads and writes
    private String keyBase = MOBILE_PLAN_KEY;

    /**
     * Set in onCreateView and searched by setupViews, which runs from onResume after the view
     * already exists.
     */
    private View rootView;
    private Context context;
    /**
     * Read from the host activity once, in init, so the Next click uses whatever ViewPager the
     * activity held at onCreate.
     */
    private ViewPager pager;

    private SharedPreferences prefs;
    /**
     * One Editor serves the fragment's whole lifetime, and each put is committed at once, so the
     * write is done before the call returns.
     */
    private Editor editor;

    /**
     * These six widget fields stay null until setupViews assigns them, and the load, save and
     * select methods all dereference them.
     */
    private TextView limitUnitMbView;
    private TextView limitUnitGbView;
    private EditText limitInput;
    private TextView usedUnitMbView;
    private TextView usedUnitGbView;
    private EditText usedInput;

    public MobilePlanFragment()
    {
    }

    /**
     * Passes no arguments, so every instance edits the plan named by keyBase's initial value.
     */
    public static MobilePlanFragment newInstance()
    {
        return (new MobilePlanFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_plan_shared,
                                    container,
                                    false);
        return (rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets prefs, editor and pager, all of which setupViews uses; this must happen before
        // onResume.
        init();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Widgets are rebound and values reloaded whenever onResume runs.
        setupViews();
    }

    private void init()
    {
        // The cast throws ClassCastException under any other host activity, and onCreate does not
        // catch it.
        ActivityPlan activity = (ActivityPlan) getActivity();
        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This gets the same default preferences as prefs, so values committed through editor show
        // up in later prefs reads.
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pager = activity.viewPager;
    }

    private void setupViews()
    {
        // Any exception here skips the remaining setup steps and is logged as MFPM.T. Widgets
        // bound before the failure keep their listeners.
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

                // With keyBase at MOBILE_PLAN_KEY, this case runs and the title becomes
                // title_mobile, a space, then menu_plan.
                case MOBILE_PLAN_KEY:

                    title = (TextView) rootView.findViewById(R.id.title);

                    title.setText(getString(R.string.title_mobile) +
                                  " " +
                                  getString(R.string.menu_plan));

                    break;

                case ROAMING_PLAN_KEY:

                    title = (TextView) rootView.findViewById(R.id.title);

                    title.setText(getString(R.string.title_roaming) +
                                  " " +
                                  getString(R.string.menu_plan));

                    break;
            }

            // Limit

            this.limitInput = (EditText) rootView.findViewById(R.id.limit);
            // Saves after every change. loadLimit's setText also lands here, and saveLimit keeps
            // the stored value for the text loadLimit shows.
            this.limitInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    saveLimit();
                }
            });

            // A tap passes persist=true, so the new unit is written to the shared unit key before
            // the limit is reloaded in that unit.
            this.limitUnitMbView = (TextView) rootView.findViewById(R.id.limitUnitMB);
            this.limitUnitMbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectLimitMb(true);
                }
            });

            this.limitUnitGbView = (TextView) rootView.findViewById(R.id.limitUnitGB);
            this.limitUnitGbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectLimitGb(true);
                }
            });

            // Used

            this.usedInput = (EditText) rootView.findViewById(R.id.used);
            // Same save-on-edit pattern as the limit. Loading through selectUsed* fires this
            // watcher too, and saveUsed skips the write when the text equals the rounded stored
            // value.
            this.usedInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    saveUsed();
                }
            });

            this.usedUnitMbView = (TextView) rootView.findViewById(R.id.usedUnitMB);
            this.usedUnitMbView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectUsedMb(true);
                }
            });

            this.usedUnitGbView = (TextView) rootView.findViewById(R.id.usedUnitGB);
            this.usedUnitGbView.setOnClickListener(new OnClickListener()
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

            // Any stored unit other than exactly "MB" selects GB, and a missing key falls back to
            // "MB". persist is false because the unit was just read from prefs.
            if (limitUnit.equals("MB"))
            {
                selectLimitMb(false);
            }
            else
            {
                selectLimitGb(false);
            }

            // Same rule for the used field, read from its own unit key.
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
            GeneralFontTitilliumActivity.applyTypeface(getActivity(),
                                                   next);

            next.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Page index 2 of the host's ViewPager; RoamingPlanFragment sends its Next
                    // button to index 1.
                    pager.setCurrentItem(2);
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
     * Shows the stored limit in the unit named by limitUnits. MB shows the long as an integer. GB
     * divides it by 1024f and passes the result to FloatRounder.roundFloat with 3. For example, a
     * stored 1536 shows "1536" in MB and "1.5" in GB, and a missing key reads as 0. setText fires
     * the limit watcher, so saveLimit runs during every load.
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

                this.limitInput.setText(Long.toString(value));
            }
            else
            {
                float value = prefs.getLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                                            0) / 1024f;
                value = FloatRounder.roundFloat(value,
                                                3);

                this.limitInput.setText(Float.toString(value));
            }

            // Puts the cursor after the last character, so typing appends to the loaded number.
            this.limitInput.setSelection(this.limitInput.getText().length());
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(), logTag + ".CALL", e.toString());
        }
    }

    /**
     * Turns the field text into megabytes and commits it under the keyBase limit key. MB text is
     * parsed as a long. Text that fails to parse, including an empty field or digits past Long's
     * range, throws. It is then logged as MFPM.CASL, and the stored value stays as it was.
     */
    private void saveLimit()
    {
        try
        {
            // The unit this page shows decides: another page may have changed the shared unit
            // key since this one loaded.
            if (this.limitInput.getInputType() == InputType.TYPE_CLASS_NUMBER)
            {
                long value = Long.parseLong(this.limitInput.getText().toString());

                editor.putLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                               value).commit();
            }
            else
            {
                // Reached in GB mode, because selectLimitGb adds TYPE_NUMBER_FLAG_DECIMAL and the
                // input type then no longer equals TYPE_CLASS_NUMBER alone.
                float value = Float.parseFloat(this.limitInput.getText().toString());
                // Without this check, each GB load would replace the stored megabytes with
                // (long)(shown*1024), which can differ once the shown value has been rounded. For
                // example, a shown 0.999 gives (long)1022.976 = 1022.
                if (value == FloatRounder.roundFloat(prefs.getLong(keyBase + "CRukuF2craprAnEMu3rA8a", 0) / 1024f, 3))
                {
                    return; // the text the load shows for the stored MB keeps them
                }
                value *= 1024;

                // The cast drops the fraction: 1.25 GB stores 1280, and 0.0001 GB stores 0. A
                // product beyond Long's range becomes Long.MAX_VALUE.
                editor.putLong(keyBase + "CRukuF2craprAnEMu3rA8a",
                               (long) value).commit();
            }
        }
        catch (Exception e)
        {
            ErrorLogger.logError(getActivity(), logTag + ".CASL", e.toString());
        }
    }

    /**
     * Mirror of loadLimit for the used amount, driven by usedUnits and its own key suffix. Its
     * setText fires the used watcher, and with it saveUsed.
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
     * Same conversion as saveLimit for the used field: MB text is stored as a long, and GB text is
     * multiplied by 1024 and truncated. Text that fails to parse, including an empty field, is
     * logged as MFPM.CASU and nothing is written.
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
                // Skips the write when the text equals what loadUsed would show for the stored
                // value, so a GB load leaves the exact megabytes alone.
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
     * Marks MB as chosen by swapping the two unit backgrounds, restricts input to whole numbers,
     * optionally stores the choice, then reloads. The input type is set before loadLimit because
     * the save that setText triggers picks its branch from that type. The unit is committed before
     * loadLimit because loadLimit reads the unit back from prefs.
     */
    private void selectLimitMb(boolean persist)
    {
        this.limitUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
        this.limitUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));

        this.limitInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (persist)
        {
            editor.putString("limitUnits",
                             "MB").commit();
        }

        loadLimit();
    }

    /**
     * GB counterpart to selectLimitMb. It adds the decimal flag so values such as 1.5 can be
     * typed. "GB" is read back as GB because setupViews and loadLimit treat every value other than
     * "MB" that way.
     */
    private void selectLimitGb(boolean persist)
    {
        this.limitUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
        this.limitUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));

        this.limitInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (persist)
        {
            editor.putString("limitUnits",
                             "GB").commit();
        }

        loadLimit();
    }

    /**
     * Same steps and order as selectLimitMb, applied to the used field and the usedUnits key.
     */
    private void selectUsedMb(boolean persist)
    {
        this.usedUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
        this.usedUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));

        this.usedInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (persist)
        {
            editor.putString("usedUnits",
                             "MB").commit();
        }

        loadUsed();
    }

    /**
     * Same steps and order as selectLimitGb for the used field. Committing "GB" before loadUsed
     * makes the reload convert into GB.
     */
    private void selectUsedGb(boolean persist)
    {
        this.usedUnitMbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
        this.usedUnitGbView.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));

        this.usedInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (persist)
        {
            editor.putString("usedUnits",
                             "GB").commit();
        }

        loadUsed();
    }
}
