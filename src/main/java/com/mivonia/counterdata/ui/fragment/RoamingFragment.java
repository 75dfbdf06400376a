/*
 * Shows the roaming page's usage figures, all taken from the default shared preferences and never
 * computed here. onCreate runs initPrefs so that the context, the preferences and one editor are
 * ready. onCreateView then inflates the shared layout, applies the stored colour and wires the
 * navigation buttons. Each onResume rewrites labels, counters, donut, bar and the 31-column graph
 * from whatever values are stored at that moment. The colour dialog writes the colour key through
 * saveColor, which recolours the views and redraws the graph. The showingData flag and the
 * textView scratch reference are shared across the refresh methods.
 */
package com.mivonia.counterdata.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.colors.ColorPrefs;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.counterdata.ui.activity.ActivityApps;
import com.mivonia.counterdata.ui.activity.ActivityDayByDayData;
import com.mivonia.counterdata.ui.activity.ActivityDayByDaySpeed;
import com.mivonia.counterdata.ui.activity.ActivityNow;
import com.mivonia.counterdata.ui.activity.ActivityPackage;
import com.mivonia.counterdata.ui.activity.ActivityPlan;
import com.mivonia.counterdata.ui.activity.ActivitySettings;
import com.mivonia.counterdata.ui.dialog.ResetDialog;
import com.mivonia.library.general.color.ColorUtils;
import com.mivonia.library.general.datetime.DateUtils;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * Roaming page of the counter screen. Every figure is read from the default shared preferences:
 * the layout, colour and nav buttons are set up once in onCreateView, and the labels, stats,
 * donut, bar and graph are refreshed on every call of onResume().
 */
public class RoamingFragment extends Fragment {
    private final String logTag = "FragmentR";
    private final String colorKey = "colorRoam";
    /**
     * Fallback colour whenever colorKey has no stored value. The colour dialog's reset swatch also
     * uses it in mode 0.
     */
    private final int defaultColor = -5111783;
    private final String networkType = "ROAMING";
    private final int flagOn = 1;
    private final int flagOff = 0;
    /**
     * Used only as the tag on the inflated root view. The same characters also begin several
     * preference keys below.
     */
    private final String planKey = "zAVun5dekePH84uDrEg4pU";
    private final String keySuffix = ".R.";

    private Context context;
    private SharedPreferences prefs;
    /**
     * A single editor is kept open for the fragment's life. saveColor writes through it, and
     * ResetDialog receives it along with prefs.
     */
    private SharedPreferences.Editor prefsEditor;
    private View rootView;
    /**
     * Chooses what updateGraph plots: true for the per-day download/upload totals, false for the
     * per-day max keys. It is a field, so the choice lasts across onResume refreshes of the same
     * instance.
     */
    private boolean showingData = true;
    /**
     * Scratch reference that is reassigned before every view lookup. No method relies on its value
     * from an earlier call.
     */
    private TextView textView;

    // [START] Key functions
    @SuppressLint("CommitPrefEdits")
    private void initPrefs() {
        // context, prefs and prefsEditor are set only here, from onCreate. Every other method
        // dereferences them, so initPrefs must have run before onCreateView or any refresh.
        context = this.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default shared preferences are cached per context, so this editor writes to the same
        // store that prefs reads.
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    // Color
    private void applyColor() {
        // Colours every themed view under rootView. It needs rootView already inflated, so it is
        // only called from onCreateView and the colour paths.
        new ColorPrefs().applyColorsToViews(rootView, prefs.getInt(colorKey, defaultColor));
    }

    // Contents
    // Part1
    private void setupPlanButton() {
        // The whole part1 block works as a button. This runs on every resume, and each call
        // replaces the previous listener instead of adding another.
        LinearLayout part1 = (LinearLayout) rootView.findViewById(R.id.part1);
        part1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RoamingFragment.this.getActivity(), ActivityPlan.class);
                // The target activity receives this int extra with value 0 under the shown key.
                // What it means is decided by ActivityPlan.
                intent.putExtra("sTeRusufru7recajuzubaV", 0);
                RoamingFragment.this.startActivity(intent);
                ErrorLogger.logInfo(RoamingFragment.this.getActivity(), "ActivityMain:Menu", "Plan");
            }
        });
    }

    /**
     * Chooses between forecast wording and remaining/used-daily wording for two titles, depending
     * on whether the two stored package amounts add up to zero.
     */
    private void updateLabels() {
        Log.d("FragmentMain1Roam", "RemainingOrForecast: ");
        Log.d("FragmentMain1Roam", "RemainingOrForecast: zAVun5dekePH84uDrEg4pU");
        Log.d("FragmentMain1Roam", "RemainingOrForecast: " + Boolean.toString(prefs == null));
        long packageLimit = prefs.getLong("zAVun5dekePH84uDrEg4pUCRukuF2craprAnEMu3rA8a", 0);
        long addedPackages = prefs.getLong("zAVun5dekePH84uDrEg4pU7RayukAnUChatHUwat46fr", 0);
        // Example: 0 and 0 give the forecast labels, while 500 and 0 give the remain labels.
        // Missing keys count as 0, so a fresh install shows the forecast wording.
        if (packageLimit + addedPackages == 0) {
            //both values empty: forecast labels
            textView = (TextView) rootView.findViewById(R.id.remaining);
            textView.setText(getString(R.string.fragment_forecast));
            textView = (TextView) rootView.findViewById(R.id.usedDailyTitle);
            textView.setText(getString(R.string.fragment_forecast_daily));
        } else {
            //remaining / used daily labels
            textView = (TextView) rootView.findViewById(R.id.remaining);
            textView.setText(getString(R.string.fragment_remain));
            textView = (TextView) rootView.findViewById(R.id.usedDailyTitle);
            textView.setText(getString(R.string.fragment_used_daily));
        }
    }

    @SuppressWarnings("unused")
    public static RoamingFragment newInstance() {
        return new RoamingFragment();
    }

    /**
     * Fills the used, remaining and per-period counters, then lays out either the hourly or the
     * daily variant of the period section. Any exception is caught here and logged under
     * FragmentR.T, and later views in the sequence keep their old contents.
     */
    @SuppressLint("SetTextI18n")
    private void updateUsageTexts() {
        try {
            //PART1.1 Used
            long amount = prefs.getLong("zAVun5dekePH84uDrEg4pUC4ubrUgexApamefrApRufR", 0);
            textView = (TextView) rootView.findViewById(R.id.periodUsedMB);
            GeneralFontTitilliumActivity.applyTypeface(context, textView);
            textView.setText(Long.toString(amount));
            //PART1.2 Remain
            amount = prefs.getLong("zAVun5dekePH84uDrEg4pUkasteneswuVapha4pesw7t", 0);
            textView = (TextView) rootView.findViewById(R.id.periodRemainMB);
            GeneralFontTitilliumActivity.applyTypeface(context, textView);
            textView.setText(Long.toString(amount));

            // Only a stored 0 picks the hourly layout. The default of 2, like any other value,
            // falls through to the daily branch.
            if (prefs.getInt("pubPeriodTypeSel", 2) == 0) {
                //Hourly
                //[Part2]
                //Left
                textView = (TextView) rootView.findViewById(R.id.periodFrom);
                textView.setText("0:00");
                //Hours left
                int hoursLeft = DateUtils.hoursLeftToday();
                textView = (TextView) rootView.findViewById(R.id.periodEnds);
                textView.setText(Integer.toString(hoursLeft) + " " + getString(R.string.unit_hours));
                //Right
                textView = (TextView) rootView.findViewById(R.id.periodTo);
                textView.setText("23:59");
                //[Part3]
                //Left 1
                amount = prefs.getLong("zAVun5dekePH84uDrEg4pUTHEBR5prUtRestub45eneP", 0);
                textView = (TextView) rootView.findViewById(R.id.todayUsedMB);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(amount));
                //Left 2
                textView = (TextView) rootView.findViewById(R.id.left);
                textView.setText(getString(R.string.fragment_left_hourly));
                //Left 3
                amount = prefs.getLong("zAVun5dekePH84uDrEg4pUvuw7abe5afuxufaT6EzABA", 0) / hoursLeft;
                textView = (TextView) rootView.findViewById(R.id.leftHourlyOrDaily);
                GeneralFontTitilliumActivity.applyTypeface(getActivity(), textView);
                textView.setText(Long.toString(amount));
                //No daily
                textView = (TextView) rootView.findViewById(R.id.usedDailyTitle);
                textView.setVisibility(View.INVISIBLE);
                //No center 1
                textView = (TextView) rootView.findViewById(R.id.usedDailyMB);
                textView.setVisibility(View.INVISIBLE);
                //No center 2
                textView = (TextView) rootView.findViewById(R.id.usedDailyUnits);
                textView.setVisibility(View.INVISIBLE);
            } else {
                //Daily
                //[Part2]
                //Left
                String periodDate = prefs.getString("pubPeriodMonFrom", "");
                textView = (TextView) rootView.findViewById(R.id.periodFrom);
                textView.setText(periodDate);
                //Days left
                long daysLeft = prefs.getLong("pubPeriodDayRema", 0);
                textView = (TextView) rootView.findViewById(R.id.periodEnds);
                textView.setText(Long.toString(daysLeft) + " " + getString(R.string.unit_days));
                //Right
                periodDate = prefs.getString("pubPeriodMonTooo", "");
                textView = (TextView) rootView.findViewById(R.id.periodTo);
                textView.setText(periodDate);
                //[Part3]
                //Left 1
                amount = prefs.getLong("zAVun5dekePH84uDrEg4pUTHEBR5prUtRestub45eneP", 0);
                textView = (TextView) rootView.findViewById(R.id.todayUsedMB);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(amount));
                //Left 2
                textView = (TextView) rootView.findViewById(R.id.left);
                textView.setText(getString(R.string.fragment_left_daily));
                //Left 3
                amount = prefs.getLong("zAVun5dekePH84uDrEg4pUvuw7abe5afuxufaT6EzABA", 0);
                textView = (TextView) rootView.findViewById(R.id.leftHourlyOrDaily);
                GeneralFontTitilliumActivity.applyTypeface(getActivity(), textView);
                textView.setText(Long.toString(amount));
                //Used daily
                amount = prefs.getLong("zAVun5dekePH84uDrEg4pUkU6rEstufaBUtrEcraRe5E", 0);
                // These views may have been hidden by an earlier hourly refresh of the same view
                // tree, so they must be made visible again explicitly.
                rootView.findViewById(R.id.usedDailyTitle).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.usedDailyUnits).setVisibility(View.VISIBLE);
                textView = (TextView) rootView.findViewById(R.id.usedDailyMB);
                textView.setVisibility(View.VISIBLE);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(amount));
            }
        }  catch (Exception e) {
            ErrorLogger.logError(context, "FragmentR.T", e.toString());
        }
    }

    private void updateDonut() {
        try {
            // The value is stored as an int and is only widened to long before being cast back for
            // setProgress.
            long value = prefs.getInt("zAVun5dekePH84uDrEg4pUWrudaPu8uru8AQ7DRAfrUp", 0);
            DonutProgress donutProgress = (DonutProgress) rootView.findViewById(R.id.DonutProgress);
            donutProgress.setProgress((int) value);
        } catch (Exception e) {
            ErrorLogger.logError(context, "FragmentR.PBC", e.toString());
        }
    }

    /**
     * Fills the rounded bar from a stored value on a fixed 0–100 scale. Failures are logged under
     * FragmentR.PB.
     */
    private void updateProgressBar() {
        try {
            RoundCornerProgressBar progressBar = (RoundCornerProgressBar) rootView.findViewById(R.id.roundCornerProgressBar);
            progressBar.setBackgroundLayoutColor(getResources().getColor(R.color.progressBackground));
            // With max set to 100, the stored int is read as a percentage. Example: 40 fills 40%
            // of the bar.
            progressBar.setMax(100);
            progressBar.setProgress(prefs.getInt("pubPeriodDayRePe", 0));
        } catch (Exception e) {
            ErrorLogger.logError(context, "FragmentR.PB", e.toString());
        }
    }

    /**
     * Rebuilds the stacked column chart, its toggle label, the legend colours and the max label
     * from preferences each time it runs. It is called from onResume, from the toggle click and
     * from saveColor, so each of those gives a full redraw.
     */
    private void updateGraph() {
        try {
            float max = 0;

            TextView tvGraphSwitch = (TextView) rootView.findViewById(R.id.tvGraphSwitch);

            if (showingData) {
                tvGraphSwitch.setText(context.getString(R.string.fragment_data));
            } else {
                tvGraphSwitch.setText(context.getString(R.string.title_speed));
            }

            // The listener is set again on every redraw. A click flips showingData and calls
            // updateGraph again, which rebuilds the whole chart in the other mode.
            tvGraphSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showingData = !showingData;
                    updateGraph();
                    // The two literals differ, so this test always passes and the hint toast shows
                    // on every toggle.
                    if (!"zAVun5dekePH84uDrEg4pU".equals("raP5preprU3H2NUbruCHEp"))
                        Toast.makeText(context, context.getString(R.string.for_more_information_tap_on_graph), Toast.LENGTH_SHORT).show();
                }
            });

            // Upload uses the stored theme colour and download a darker shade of it, so
            // saveColor's redraw recolours both the legend and the bars.
            int uploadColor = prefs.getInt(colorKey, defaultColor);
            int downloadColor = ColorUtils.darken(uploadColor);

            View downloadLegend = rootView.findViewById(R.id.ivDownlo);
            View uploadLegend = rootView.findViewById(R.id.ivUpload);
            downloadLegend.setBackgroundColor(downloadColor);
            uploadLegend.setBackgroundColor(uploadColor);


            List<Column> columns = new ArrayList<>();
            Column column;
            ColumnChartData chartData;

            // Turns true as soon as any day has a non-zero value. If it stays false, the chart is
            // swapped for the no-data view.
            boolean hasData = false;

            // One column per day, 31 down to 1
            for (int day = 31; day > 0; day--) {
                List<SubcolumnValue> values = new ArrayList<>();

                float download, upload;
                if (showingData) {
                    // Keys are "ROAMING.DOWNLOAD.<day>" and "ROAMING.UPLOAD.<day>". networkType
                    // holds the same prefix, so keep the two in step if the key format changes.
                    download = prefs.getLong("ROAMING.DOWNLOAD." + day, 0);

                    upload = prefs.getLong("ROAMING.UPLOAD." + day, 0);
                } else {
                    download = prefs.getLong("strDownloadMax.R." + day, 0);

                    upload = prefs.getLong("strUploadMax.R." + day, 0);
                }
                // max ends as the largest per-day download+upload sum, and only the label at
                // R.id.max uses it.
                if (download + upload > max)
                    max = download + upload;

                // Download is added first, so it sits at the bottom of each stacked column and
                // upload sits on top.
                values.add(new SubcolumnValue(download, downloadColor));
                values.add(new SubcolumnValue(upload, uploadColor));
                // Example: download 300 and upload 200 on one day give a column of height 500.
                // That day also sets hasData and may raise max to 500.
                if (download > 0 || upload > 0) {
                    hasData = true;
                }

                // Values are shown only for a selected column, which keeps the 31 narrow columns
                // readable.
                column = new Column(values);
                column.setHasLabels(false);
                column.setHasLabelsOnlyForSelected(true);

                columns.add(column);
            }
            chartData = new ColumnChartData(columns);
            // Stacking is what makes each column's height the download+upload sum that max is
            // tracked against.
            chartData.setStacked(true);
            // Both axes are removed. The only scale shown is the max label set further down.
            chartData.setAxisXBottom(null);
            chartData.setAxisYLeft(null);

            ColumnChartView chartView;

            if (hasData) {
                chartView = (ColumnChartView) rootView.findViewById(R.id.columnChartView);
                chartView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.dataNotAvailable).setVisibility(View.GONE);
                rootView.findViewById(R.id.dataLegend).setVisibility(View.VISIBLE);

                // The chart click opens the day-by-day screen for the current mode. It passes type
                // 1 and starts from the fragment's context with FLAG_ACTIVITY_NEW_TASK.
                chartView.setColumnChartData(chartData);
                chartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (showingData) {
                            Bundle extras = new Bundle();
                            extras.putInt("type", 1);

                            Intent intent = new Intent();
                            intent.setClass(context, ActivityDayByDayData.class);
                            intent.setAction(ActivityDayByDayData.class.getName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtras(extras);

                            context.startActivity(intent);
                        } else if (!"zAVun5dekePH84uDrEg4pU".equals("raP5preprU3H2NUbruCHEp")) {
                            Bundle extras = new Bundle();
                            extras.putInt("type", 1);

                            Intent intent = new Intent();
                            intent.setClass(context, ActivityDayByDaySpeed.class);
                            intent.setAction(ActivityDayByDaySpeed.class.getName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtras(extras);

                            context.startActivity(intent);
                        }
                    }
                });

                TextView maxText = (TextView) rootView.findViewById(R.id.max);
                // The max label's scale depends on the stats permission and on the mode. Speed is
                // always divided by 1024 twice, while data is divided only when the permission is
                // not granted.
                if (!DataUsagePermission.isStatsGranted(prefs)) {
                    if (showingData) {
                        // Example: a max of 5242880 becomes 5242880 / 1024 / 1024 = 5, shown as "5
                        // MB". The long division truncates, so values under 1048576 show 0.
                        maxText.setText(String.format("%s MB", Long.toString((long) max / 1024 / 1024)));
                    } else {
                        maxText.setText(String.format("%s MB/s", Long.toString((long) max / 1024 / 1024)));
                    }
                } else {
                    if (showingData) {
                        // With the permission granted, the stored data totals are printed as they
                        // are, with no division.
                        maxText.setText(String.format("%s MB", Long.toString((long) max)));
                    } else {
                        maxText.setText(String.format("%s MB/s", Long.toString((long) max / 1024 / 1024)));
                    }
                }
            } else {
                // With no data, the chart is hidden with GONE so the not-available message takes
                // its place. The legend is made INVISIBLE so its space stays.
                chartView = (ColumnChartView) rootView.findViewById(R.id.columnChartView);
                chartView.setVisibility(View.GONE);
                rootView.findViewById(R.id.dataNotAvailable).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.dataLegend).setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            ErrorLogger.logError(context, "FragmentR.G", e.toString());
        }
    }

    // Navigation buttons
    private void setupMenuButtons() {
        // Each navigation icon opens one activity and logs the choice under the same
        // ActivityMain:Menu tag. These listeners are set once, from onCreateView.
        ImageView menuButton = (ImageView) rootView.findViewById(R.id.ivApps);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityApps.class);
                RoamingFragment.this.startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Apps");
            }
        });
        menuButton = (ImageView) rootView.findViewById(R.id.ivNow);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityNow.class);
                RoamingFragment.this.startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Now");
            }
        });
        menuButton = (ImageView) rootView.findViewById(R.id.ivSettings);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivitySettings.class);
                RoamingFragment.this.startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Settings");
            }
        });
        menuButton = (ImageView) rootView.findViewById(R.id.ivPlan);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityPlan.class);
                RoamingFragment.this.startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Plan");
            }
        });
        menuButton = (ImageView) rootView.findViewById(R.id.ivPackage);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityPackage.class);
                RoamingFragment.this.startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Package");
            }
        });
        // Reset button
        if (!DataUsagePermission.isStatsGranted(prefs)) {
            // Reset is offered only when the stats permission is not granted. The dialog is given
            // both prefs and the shared editor to work with.
            menuButton = (ImageView) rootView.findViewById(R.id.ivReset);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ResetDialog.show(context, prefs, prefsEditor);
                    ErrorLogger.logInfo(context, "ActivityMain:Menu", "ResetStatistics");
                }
            });
        } else {
            // Otherwise both the reset divider and its row are removed with GONE, so the remaining
            // icons close up.
            View reset = rootView.findViewById(R.id.vwReset);
            reset.setVisibility(View.GONE);
            LinearLayout llReset = (LinearLayout) rootView.findViewById(R.id.llReset);
            llReset.setVisibility(View.GONE);
        }
    }
    // [END] Key Functions
    public void openColorDialog(){
        // Opens the picker on the stored colour in mode 0, which makes defaultColor the reset
        // target.
        showColorDialog(prefs.getInt(colorKey, defaultColor), 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The roaming page inflates a shared layout, so every view id used here must exist in
        // fragment_main_shared.
        rootView = inflater.inflate(R.layout.fragment_main_shared, container, false);
        // The root carries planKey so it can be matched later by that tag.
        rootView.setTag(planKey);
        // Only colour and navigation are set up here. All data views are filled in onResume, which
        // runs after this on every return to the page.
        applyColor();
        setupMenuButtons();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment onCreate runs before onCreateView, so prefs and context are set before any
        // method here needs them.
        initPrefs();
    }

    /**
     * Shows a colour picker whose swatch follows the current pick. mode chooses which fixed colour
     * the swatch's reset click restores: 0 is defaultColor, 1 and 2 are fixed values, and any
     * other mode restores nothing.
     */
    public void showColorDialog(final int color, final int mode) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_color);
        // The dialog is shown before its views are looked up. That works because setContentView
        // has already attached the layout.
        dialog.show();
        final ColorPrefs colorPrefs = new ColorPrefs();

        final ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.picker);
        LinearLayout llReset = (LinearLayout) dialog.findViewById(R.id.llReset);
        // The swatch is the reset row's background. The cast needs that background to be a shape
        // drawable in dialog_color.
        final GradientDrawable swatch = (GradientDrawable) llReset.getBackground();
        swatch.setColor(color);
        llReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset click first repaints rootView with the colour the dialog opened with,
                // and only then moves the swatch and picker to the mode's fixed colour.
                colorPrefs.applyColorsToViews(rootView, color);
                switch (mode) {
                    case 0:
                        swatch.setColor(defaultColor);
                        picker.setColor(defaultColor);
                        break;
                    case 1:
                        swatch.setColor(-16742736);
                        picker.setColor(-16742736);
                        break;
                    case 2:
                        swatch.setColor(-16747712);
                        picker.setColor(-16747712);
                        break;
                    default:
                        break;
                }
            }
        });
        final SVBar svBar = (SVBar) dialog.findViewById(R.id.svbar);
        final OpacityBar opacityBar = (OpacityBar) dialog.findViewById(R.id.opacitybar);
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        // The picker starts at the passed colour. Its SV and opacity bars are attached just
        // before, so they start from it as well.
        picker.setColor(color);
        picker.setBackgroundColor(context.getResources().getColor(R.color.GeneralDialogBackgroundDark));
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                swatch.setColor(color);
                // Every change is saved and applied at once through saveColor. There is no confirm
                // or cancel step, and the last colour picked stays.
                saveColor(color);
            }
        });
        LinearLayout llDialog = (LinearLayout) dialog.findViewById(R.id.llDialog);
        GradientDrawable dialogBackground = (GradientDrawable) llDialog.getBackground();
        dialogBackground.setColor(context.getResources().getColor(R.color.GeneralDialogBackgroundDark));
        // Back frees the picker's drawing caches and dismisses the dialog. Returning true for
        // every key stops all key events from going past the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    picker.destroyDrawingCache();
                    svBar.destroyDrawingCache();
                    opacityBar.destroyDrawingCache();
                    dialog.dismiss();
                }
                return true;
            }
        });
    }

    public void saveColor(int color) {
        // Repaints the themed views first, then stores the colour under colorKey.
        new ColorPrefs().applyColorsToViews(rootView, color);
        prefsEditor.putInt(colorKey, color).apply();
        // apply() updates the in-memory preferences at once, so the updateGraph that follows
        // already reads the new colour for the legend and columns.
        updateGraph();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order only matters for side effects on shared views. setupPlanButton runs on every
        // refresh and replaces the previous listener.
        updateLabels();
        // Each refresh catches and logs its own errors, so a failure in one does not stop the
        // later ones from running.
        setupPlanButton();
        updateUsageTexts();
        updateDonut();
        updateProgressBar();
        updateGraph();
    }
}
