/*
 * Displays Wi-Fi usage figures that other code has already stored in the default shared
 * preferences. The figures are used and remaining amounts, period dates, daily values, a
 * used-percentage donut, a period progress bar, and a 31-day stacked column chart of download and
 * upload or of peak speed. onCreate loads the preferences and an editor. onCreateView inflates the
 * shared layout, applies the stored accent color and binds the menu buttons. onResume then reruns
 * every display update so that values written while the fragment was hidden appear. The fragment
 * itself only writes the accent color, through the color dialog, and hands its editor to the reset
 * dialog.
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

public class WifiFragment extends Fragment {

    /**
     * logTag is the prefix for error-log tags, and each method appends its own suffix (".T",
     * ".PBC", ".PB", ".G"). colorKey is the preference key holding the accent color.
     */
    private final String
            logTag = "FragmentW",
            colorKey = "colorWiFi";
    /**
     * defaultColor is the fallback whenever colorKey has no stored value, and it is also the reset
     * target for mode 2 in showColorDialog. type is sent as the "type" extra to the day-by-day
     * activities.
     */
    private final int
            defaultColor = -16747712,
            type = 3;

    /**
     * Prefix of the per-day data keys read by updateGraph, giving keys such as "WIFI.DOWNLOAD.12".
     */
    private final String networkType = "WIFI";
    /**
     * Sent to ActivityPlan as an extra and passed by openColorDialog as the mode, where the value
     * 2 selects defaultColor as the reset color.
     */
    private final int wifiIndex = 2;
    /**
     * Set as the root view's tag in onCreateView and compared against a literal in the two
     * listeners inside updateGraph.
     */
    private final String planKey = "raP5preprU3H2NUbruCHEp";
    /**
     * Inserted between the speed key name and the day number, so day 5 reads "strDownloadMax.W.5"
     * and "strUploadMax.W.5".
     */
    private final String keySuffix = ".W.";
    /**
     * rootView is assigned in onCreateView, and every update method looks its widgets up through
     * it. textView is a scratch reference that each method reassigns and that holds no state
     * between calls.
     */
    private View rootView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Context context;
    private TextView textView;
    /**
     * Chooses between data totals (true) and peak speeds (false) for the chart. As a field it
     * keeps the chosen mode across onResume refreshes.
     */
    private boolean showingData = true;

    /**
     * The editor is created here but written only with apply() later, in saveColor and by
     * ResetDialog, which is why the commit lint warning is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    private void initPrefs() {
        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // prefs and prefsEditor come from the same default preference file, so a value written
        // through the editor is what the next read through prefs returns.
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Apply colors to the views
     */
    private void applyColor() {
        // Colors the whole inflated layout with the stored accent color, or with defaultColor when
        // none is stored.
        ColorPrefs colorPrefs = new ColorPrefs();
        colorPrefs.applyColorsToViews(rootView, prefs.getInt(colorKey, defaultColor));
    }

    /**
     * On button click go to the ActivityPlan
     */
    private void setupPlanButton() {
        // The whole part1 block acts as a button. It is rebound on every onResume, which simply
        // replaces the previous listener.
        LinearLayout part1 = (LinearLayout) rootView.findViewById(R.id.part1);
        part1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityPlan.class);
                // The same wifiIndex also serves as the mode value in openColorDialog.
                intent.putExtra("sTeRusufru7recajuzubaV", wifiIndex);
                startActivity(intent);
                ErrorLogger.logInfo(getActivity(), "ActivityMain:Menu", "Plan");
            }
        });
    }

    /**
     * See if usage is available.
     * If not available, change the text contained in the title textfield.
     */
    private void updateLabels() {
        // Both values default to 0. When their sum is 0, for example 0 + 0, the titles switch to
        // forecast wording; a sum such as 500 + 0 gives the remaining and used-daily wording
        // instead.
        long packageLimit = prefs.getLong("raP5preprU3H2NUbruCHEpCRukuF2craprAnEMu3rA8a", 0);
        long addedPackages = prefs.getLong("raP5preprU3H2NUbruCHEp7RayukAnUChatHUwat46fr", 0);
        if ((packageLimit + addedPackages) == 0) {
            textView = (TextView) rootView.findViewById(R.id.remaining);
            textView.setText(getString(R.string.fragment_forecast));
            textView = (TextView) rootView.findViewById(R.id.usedDailyTitle);
            textView.setText(getString(R.string.fragment_forecast_daily));
        } else {
            textView = (TextView) rootView.findViewById(R.id.remaining);
            textView.setText(getString(R.string.fragment_remain));
            textView = (TextView) rootView.findViewById(R.id.usedDailyTitle);
            textView.setText(getString(R.string.fragment_used_daily));
        }
    }

    public static WifiFragment newInstance() {
        return new WifiFragment();
    }

    /**
     * Set current usage values to the TextView's
     */
    @SuppressLint("SetTextI18n")
    private void updateUsageTexts() {
        // Any failure in this block, such as a preference stored with a different type, is logged
        // under ".T", and the views after the failing step keep their previous text.
        try {
            // Usage:
            // Used MB's in current period.
            long usedWifi = prefs.getLong("raP5preprU3H2NUbruCHEpC4ubrUgexApamefrApRufR", 0);
            textView = (TextView) rootView.findViewById(R.id.periodUsedMB);
            GeneralFontTitilliumActivity.applyTypeface(context, textView);
            textView.setText(Long.toString(usedWifi));

            // Remaining MB's.
            long remainWifi = prefs.getLong("raP5preprU3H2NUbruCHEpkasteneswuVapha4pesw7t", 0);
            textView = (TextView) rootView.findViewById(R.id.periodRemainMB);
            GeneralFontTitilliumActivity.applyTypeface(context, textView);
            textView.setText(Long.toString(remainWifi));

            // A stored value of 0 selects the single-day layout measured in hours. Any other
            // value, including the default 2, selects the date-range layout measured in days.
            int planTypeSelected = prefs.getInt("pubPeriodTypeSel", 2);

            // In day mode the period always runs from midnight to the end of the current day.
            if (planTypeSelected == 0) {
                // Set period from.
                textView = (TextView) rootView.findViewById(R.id.periodFrom);
                textView.setText("0:00");

                // Set period to.
                int hoursRemaining = DateUtils.hoursLeftToday();
                textView = (TextView) rootView.findViewById(R.id.periodEnds);
                textView.setText(Integer.toString(hoursRemaining) + " " + getString(R.string.unit_hours));

                textView = (TextView) rootView.findViewById(R.id.periodTo);
                textView.setText("23:59");

                // Set usage today.
                long usedToday = prefs.getLong("raP5preprU3H2NUbruCHEpTHEBR5prUtRestub45eneP", 0);
                textView = (TextView) rootView.findViewById(R.id.todayUsedMB);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(usedToday));

                textView = (TextView) rootView.findViewById(R.id.left);
                textView.setText(getString(R.string.fragment_left_hourly));
                long leftToday = prefs.getLong("raP5preprU3H2NUbruCHEpvuw7abe5afuxufaT6EzABA", 0);
                // Integer division spreads what is left over the hours remaining, for example 600
                // / 5 = 120, with any fraction truncated. If hoursLeftToday returns 0, this throws
                // ArithmeticException, which the catch below logs.
                long leftHourly = leftToday / hoursRemaining;
                textView = (TextView) rootView.findViewById(R.id.leftHourlyOrDaily);
                GeneralFontTitilliumActivity.applyTypeface(getActivity(), textView);
                textView.setText(Long.toString(leftHourly));

                // Day mode hides the used-daily row. The other branch makes it visible again,
                // because the same views stay in place when the mode changes between refreshes.
                textView = (TextView) rootView.findViewById(R.id.usedDailyTitle);
                textView.setVisibility(View.INVISIBLE);
                textView = (TextView) rootView.findViewById(R.id.usedDailyMB);
                textView.setVisibility(View.INVISIBLE);
                textView = (TextView) rootView.findViewById(R.id.usedDailyUnits);
                textView.setVisibility(View.INVISIBLE);
            } else {
                // Set period from.
                String periodFrom = prefs.getString("pubPeriodMonFrom", "");
                textView = (TextView) rootView.findViewById(R.id.periodFrom);
                textView.setText(periodFrom);

                // Set period to.
                long remainingDays = prefs.getLong("pubPeriodDayRema", 0);
                textView = (TextView) rootView.findViewById(R.id.periodEnds);
                textView.setText(Long.toString(remainingDays) + " " + getString(R.string.unit_days));

                String periodTo = prefs.getString("pubPeriodMonTooo", "");
                textView = (TextView) rootView.findViewById(R.id.periodTo);
                textView.setText(periodTo);


                // Set usage today.
                long usedToday = prefs.getLong("raP5preprU3H2NUbruCHEpTHEBR5prUtRestub45eneP", 0);
                textView = (TextView) rootView.findViewById(R.id.todayUsedMB);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(usedToday));


                textView = (TextView) rootView.findViewById(R.id.left);
                textView.setText(getString(R.string.fragment_left_daily));
                // In range mode the left-today value is shown as it is, with no division, unlike
                // the hourly figure in day mode.
                long leftToday = prefs.getLong("raP5preprU3H2NUbruCHEpvuw7abe5afuxufaT6EzABA", 0);
                // Set values.
                textView = (TextView) rootView.findViewById(R.id.leftHourlyOrDaily);
                GeneralFontTitilliumActivity.applyTypeface(getActivity(), textView);
                textView.setText(Long.toString(leftToday));

                // Only range mode shows the used-daily figure; the views hidden in day mode are
                // made visible here.
                long usedDaily = prefs.getLong("raP5preprU3H2NUbruCHEpkU6rEstufaBUtrEcraRe5E", 0);
                rootView.findViewById(R.id.usedDailyTitle).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.usedDailyUnits).setVisibility(View.VISIBLE);
                textView = (TextView) rootView.findViewById(R.id.usedDailyMB);
                textView.setVisibility(View.VISIBLE);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(usedDaily));
            }
        } catch (Exception exception) {
            ErrorLogger.logError(context, logTag + ".T", exception.toString());
        }
    }

    /**
     * Update the donut progress.
     */
    private void updateDonut() {
        try {
            DonutProgress donutProgress = (DonutProgress) rootView.findViewById(R.id.DonutProgress);
            // The stored value is an int used directly as the donut's progress. If nothing is
            // stored, the donut shows 0.
            int usedPercent = prefs.getInt("raP5preprU3H2NUbruCHEpWrudaPu8uru8AQ7DRAfrUp", 0);
            donutProgress.setProgress(usedPercent);
        } catch (Exception exception) {
            ErrorLogger.logError(context, logTag + ".PBC", exception.toString());
        }
    }

    /**
     * Update the roundcornerprogressbar with the elapsed part of the period.
     */
    private void updateProgressBar() {
        try {
            RoundCornerProgressBar progressBar = (RoundCornerProgressBar) rootView.findViewById(R.id.roundCornerProgressBar);
            // The background color is set on every refresh, before the progress value.
            progressBar.setBackgroundLayoutColor(this.getResources().getColor(R.color.progressBackground));

            // With a maximum of 100, the stored int works as a percentage of the period: a stored
            // 40 fills 40 of 100.
            progressBar.setMax(100.0F);


            progressBar.setProgress(prefs.getInt("pubPeriodDayRePe", 0));
        } catch (Exception exception) {
            ErrorLogger.logError(context, logTag + ".PB", exception.toString());
        }
    }

    /**
     * Refresh the upload/download usage bar for the past 31 days
     */
    private void updateGraph() {
        try {
            // Tracks the tallest stacked column, meaning the largest download + upload of any
            // single day. It feeds the max label below.
            float max = 0.0F;
            TextView tvGraphSwitch = (TextView) rootView.findViewById(R.id.tvGraphSwitch);
            if (showingData) {
                tvGraphSwitch.setText(context.getString(R.string.fragment_data));
            } else {
                tvGraphSwitch.setText(context.getString(R.string.title_speed));
            }

            TextView maxText = (TextView) rootView.findViewById(R.id.max);
            // The toggle listener is replaced on each updateGraph call. A tap flips showingData
            // and redraws the chart by calling updateGraph again.
            tvGraphSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showingData = !showingData;
                    updateGraph();
                    if (!planKey.equals("raP5preprU3H2NUbruCHEp")) {
                        Toast.makeText(context, context.getString(R.string.for_more_information_tap_on_graph), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //Get value of default or user set color.
            int uploadColor = prefs.getInt(colorKey, defaultColor);
            // Download bars use a darkened version of the accent color, so the two stacked parts
            // and their legend squares differ in shade.
            int downloadColor = ColorUtils.darken(uploadColor);


            //Set square colors. One color for download and one color for upload.
            View downloadLegend = rootView.findViewById(R.id.ivDownlo);
            View uploadLegend = rootView.findViewById(R.id.ivUpload);
            downloadLegend.setBackgroundColor(downloadColor);
            uploadLegend.setBackgroundColor(uploadColor);

            // Initialize data for barchart
            int flag = 0;
            List<Column> columns = new ArrayList<>();
            // Days are read from 31 down to 1, so the leftmost column is day 31 and the rightmost
            // is day 1. A missing key counts as 0, and each long value is stored into a float.
            for (int day = 31; day > 0; day--) {
                //Download.
                float download;
                if (showingData) {
                    download = prefs.getLong(networkType + ".DOWNLOAD." + day, 0);
                } else {
                    download = prefs.getLong("strDownloadMax" + keySuffix + day, 0);
                }

                //Upload.
                float upload;
                if (showingData) {
                    upload = prefs.getLong(networkType + ".UPLOAD." + day, 0);
                } else {
                    upload = prefs.getLong("strUploadMax" + keySuffix + day, 0);
                }

                // The stacked height is compared, not either part alone: a download of 3,000,000
                // plus an upload of 1,000,000 gives a max candidate of 4,000,000.
                if (download + upload > max) {
                    max = download + upload;
                }

                List<SubcolumnValue> values = new ArrayList<>();
                values.add(new SubcolumnValue(download, downloadColor));
                values.add(new SubcolumnValue(upload, uploadColor));

                // flag becomes 1 as soon as any day has a nonzero value. If all 31 days are zero,
                // the chart is replaced by the not-available message.
                if (download > 0 || upload > 0) {
                    flag = 1;
                }

                Column column = new Column(values);
                column.setHasLabels(false);
                // Values appear only on the column the user selects, which keeps 31 columns
                // readable.
                column.setHasLabelsOnlyForSelected(true);
                columns.add(column);
            }

            ColumnChartData chartData = new ColumnChartData(columns);

            // Stacking makes each column's height download + upload, which matches how max is
            // computed. Both axes are removed, and the max label stands in as the scale.
            chartData.setStacked(true);
            chartData.setAxisXBottom(null);
            chartData.setAxisYLeft(null);

            if (flag != 0) {
                ColumnChartView chartView = (ColumnChartView) rootView.findViewById(R.id.columnChartView);
                chartView.setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.dataNotAvailable)).setVisibility(View.GONE);
                ((LinearLayout) rootView.findViewById(R.id.dataLegend)).setVisibility(View.VISIBLE);

                chartView.setColumnChartData(chartData);
                // A tap in data mode opens the day-by-day data activity with the type extra.
                // NEW_TASK is set because the activity is started from the context rather than
                // from an activity.
                chartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (showingData) {
                            Bundle extras = new Bundle();
                            extras.putInt("type", type);
                            Intent intent = new Intent();
                            intent.setClass(context, ActivityDayByDayData.class);
                            intent.setAction(ActivityDayByDayData.class.getName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtras(extras);
                            context.startActivity(intent);
                        } else {
                            if (!planKey.equals("raP5preprU3H2NUbruCHEp")) {
                                Bundle extras = new Bundle();
                                extras.putInt("type", type);
                                Intent intent = new Intent();
                                intent.setClass(context, ActivityDayByDaySpeed.class);
                                intent.setAction(ActivityDayByDaySpeed.class.getName());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                intent.putExtras(extras);
                                context.startActivity(intent);
                            }
                        }
                    }
                });
                // Without the stats permission, max is divided by 1024 twice with integer
                // division: 5,242,880 becomes 5 MB, and 1,000,000 truncates to 0 MB.
                if (!DataUsagePermission.isStatsGranted(prefs)) {
                    if (showingData) {
                        maxText.setText(String.format("%s MB", Long.toString((long) max / 1024 / 1024)));
                    } else {
                        maxText.setText(String.format("%s MB/s", Long.toString((long) max / 1024 / 1024)));
                    }
                } else {
                    // With permission, data mode prints the stored total unscaled, while speed
                    // mode is still divided by 1024 twice. The same isStatsGranted check decides
                    // whether setupMenuButtons offers the reset option.
                    if (showingData) {
                        maxText.setText(String.format("%s MB", Long.toString((long) max)));
                    } else {
                        maxText.setText(String.format("%s MB/s", Long.toString((long) max / 1024 / 1024)));
                    }
                }
            } else {
                ((ColumnChartView) rootView.findViewById(R.id.columnChartView)).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.dataNotAvailable)).setVisibility(View.VISIBLE);
                ((LinearLayout) rootView.findViewById(R.id.dataLegend)).setVisibility(View.INVISIBLE);
            }
        } catch (Exception exception) {
            // A failure anywhere in the chart update is logged under ".G" and leaves the chart as
            // it was after the last successful run.
            ErrorLogger.logError(context, logTag + ".G", exception.toString());
        }
    }


    /**
     * Bind buttons.
     */
    private void setupMenuButtons() {
        // Each menu icon starts its activity and writes an info log line that names the menu
        // entry.
        ImageView menuApps = (ImageView) rootView.findViewById(R.id.ivApps);
        menuApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityApps.class));
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Apps");
            }
        });

        ImageView menuNow = (ImageView) rootView.findViewById(R.id.ivNow);
        menuNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityNow.class));
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Now");
            }
        });

        ImageView menuSettings = (ImageView) rootView.findViewById(R.id.ivSettings);
        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivitySettings.class));
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Settings");
            }
        });

        ImageView menuPlan = (ImageView) rootView.findViewById(R.id.ivPlan);
        menuPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityPlan.class));
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Plan");
            }
        });

        ImageView menuPackage = (ImageView) rootView.findViewById(R.id.ivPackage);
        menuPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ActivityPackage.class));
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Package");
            }
        });

        // The permission is checked once, when the view is created. Without it, the reset icon
        // opens ResetDialog with the shared preferences and editor; with it, the reset divider and
        // row are removed from the layout.
        if (!DataUsagePermission.isStatsGranted(prefs)) {
            ImageView menuReset = (ImageView) rootView.findViewById(R.id.ivReset);
            menuReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResetDialog.show(context, prefs, prefsEditor);
                    ErrorLogger.logInfo(context, "ActivityMain:Menu", "ResetStatistics");
                }
            });
        } else {
            rootView.findViewById(R.id.vwReset).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.llReset)).setVisibility(View.GONE);
        }
    }

    /**
     * Color picker
     */
    public void openColorDialog() {
        // Opens the picker on the current stored color, falling back to defaultColor, with
        // wifiIndex as the mode.
        showColorDialog(prefs.getInt(colorKey, defaultColor), wifiIndex);
    }

    /**
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // applyColor and setupMenuButtons below read prefs, so initPrefs must already have run before
        // this point.
        rootView = inflater.inflate(R.layout.fragment_main_shared, container, false);
        // Marks the root view with planKey, which lets code holding the view tell which fragment
        // created it.
        rootView.setTag(planKey);

        // Both calls run only once per view creation. Figures that change over time are left to
        // onResume.
        applyColor();
        setupMenuButtons();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() returns the attached context by the time onCreate runs, so context, prefs
        // and prefsEditor are set before onCreateView.
        initPrefs();
    }

    public void showColorDialog(final int color, final int mode) {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_color);
        dialog.show();
        final ColorPrefs colorPrefs = new ColorPrefs();
        final ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.picker);
        final LinearLayout llReset = (LinearLayout) dialog.findViewById(R.id.llReset);
        // The reset row's rounded background acts as a swatch. It starts with the color the dialog
        // opened with and then follows every change made in the picker.
        GradientDrawable swatch = (GradientDrawable) llReset.getBackground();
        swatch.setColor(color);
        llReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap first repaints the fragment with the color the dialog opened with, then
                // moves the swatch and picker to the mode's default color. A mode other than 0, 1
                // or 2 leaves the swatch and picker unchanged.
                colorPrefs.applyColorsToViews(rootView, color);
                // Reset to the default color of the selected mode.
                switch (mode) {
                    case 0:
                        swatch.setColor(-5111783);
                        picker.setColor(-5111783);
                        break;
                    case 1:
                        swatch.setColor(-16742736);
                        picker.setColor(-16742736);
                        break;
                    case 2:
                        swatch.setColor(defaultColor);
                        picker.setColor(defaultColor);
                        break;

                }
            }
        });

        SVBar svBar = (SVBar) dialog.findViewById(R.id.svbar);
        OpacityBar opacityBar = (OpacityBar) dialog.findViewById(R.id.opacitybar);

        // The saturation/value bar and the opacity bar are linked before setColor, so they reflect
        // the initial color.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);


        picker.setColor(color);
        picker.setBackgroundColor(context.getResources().getColor(R.color.GeneralDialogBackgroundDark));
        // Every picker change is saved and applied at once through saveColor. There is no confirm
        // step, so closing the dialog keeps the last color picked.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                swatch.setColor(color);
                saveColor(color);
            }
        });

        LinearLayout llDialog = (LinearLayout) dialog.findViewById(R.id.llDialog);
        GradientDrawable dialogBackground = (GradientDrawable) llDialog.getBackground();
        dialogBackground.setColor(context.getResources().getColor(R.color.GeneralDialogBackgroundDark));

        // The listener returns true for every key, so it consumes them all. Back clears the
        // drawing caches of the picker and both bars, then dismisses the dialog itself.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        picker.destroyDrawingCache();
                        svBar.destroyDrawingCache();
                        opacityBar.destroyDrawingCache();

                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

    }


    /**
     * Save new color in preferences
     *
     * @param color Integer
     */
    public void saveColor(int color) {
        // Repaints the fragment's views before storing the color, so the new color shows even if
        // the chart redraw fails.
        ColorPrefs colorPrefs = new ColorPrefs();
        colorPrefs.applyColorsToViews(rootView, color);
        // Saves under the same colorKey that applyColor and updateGraph read, with defaultColor
        // as their fallback.
        prefsEditor.putInt(colorKey, color).apply();
        // The chart is redrawn because its bars and legend squares read colorKey, and
        // applyColorsToViews alone does not rebuild the chart data.
        updateGraph();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every refresh reruns all updates. updateLabels sets the used-daily title text before
        // updateUsageTexts may hide that title in hourly mode.
        updateLabels();
        // Rebound here, instead of in onCreateView, together with the data refresh; each call
        // replaces the previous listener.
        setupPlanButton();
        updateUsageTexts();
        updateDonut();
        updateProgressBar();
        updateGraph();
    }
}
