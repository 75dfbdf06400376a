/*
 * Shows a mobile-data usage dashboard built entirely from values already stored in the default
 * SharedPreferences. onCreate caches the preferences, an editor and the context. onCreateView
 * inflates the layout, tints it with the stored colour and wires the menu icons. Each onResume
 * then refreshes the labels, the usage texts, the donut, the progress bar and a stacked 31-day
 * chart. The only value the fragment writes is the chosen colour, which the colour dialog passes
 * through saveColor; saveColor stores it and redraws the chart. prefs, rootView and context must
 * be set up by onCreate and onCreateView before any other method runs.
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
import android.view.View.OnClickListener;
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
import com.mivonia.counterdata.ui.activity.ActivityApps;
import com.mivonia.counterdata.ui.activity.ActivityDayByDayData;
import com.mivonia.counterdata.ui.activity.ActivityDayByDaySpeed;
import com.mivonia.counterdata.ui.activity.ActivityNow;
import com.mivonia.counterdata.ui.activity.ActivityPackage;
import com.mivonia.counterdata.ui.activity.ActivityPlan;
import com.mivonia.counterdata.ui.activity.ActivitySettings;
import com.mivonia.counterdata.ui.dialog.ResetDialog;
import com.mivonia.counterdata.usage.DataUsagePermission;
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
 * Fragment whose views are refreshed from preferences on every resume. The only state it keeps
 * between calls is the chart mode in showingData.
 */
public class MainFragment extends Fragment {

    /**
     * Stored keys are built by joining a prefix to a suffix. planKey is prefixed to fixed
     * suffixes, and networkType and keySuffix build per-day keys such as "MOBILE.DOWNLOAD.5"
     * and "strDownloadMax.M.5". colorKey must stay equal to the "colorMobi" literal read in
     * updateGraph.
     */
    private final String logTag = "FragmentM", colorKey = "colorMobi", networkType = "MOBILE", planKey = "sWECatHAwruCrU3Eta8eth", keySuffix = ".M.";
    /**
     * colorMode is the mode passed by openColorDialog, and its reset case (1) uses
     * the same value as defaultColor. defaultPeriodType is non-zero, so an unset period type falls
     * into the days branch of updateUsageTexts.
     */
    private final int defaultColor = -16742736, colorMode = 1, defaultPeriodType = 2;
    /**
     * Default preferences, used for every read in this fragment. It is handed to ResetDialog
     * together with the editor.
     */
    private SharedPreferences prefs;
    /**
     * One editor is created once and reused. saveColor writes through it, and ResetDialog also
     * receives it.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set in onCreateView. Every findViewById and colour call goes through it, so none of them can
     * run before the view exists.
     */
    private View rootView;
    private Context context;
    /**
     * A scratch reference that is reassigned before each use. Its value means nothing between
     * calls.
     */
    private TextView textView;
    /**
     * Chooses whether the chart reads per-day volume keys or per-day maximum-speed keys. The graph
     * switch toggles it. It lives only in this instance and is not written to savedInstanceState.
     */
    private boolean showingData = true;

    /**
     * The editor is only created here. Changes are committed later with apply, so the lint warning
     * about an uncommitted edit is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    private void initPrefs(){
        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A second lookup of the same default preferences, so the editor writes to the same file
        // that prefs reads.
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Reads the stored colour and falls back to defaultColor when it is unset. It then lets
     * ColorPrefs tint the views under rootView, so the layout must already be inflated.
     */
    private void applyColor() {
        int color = prefs.getInt(colorKey, defaultColor);
        ColorPrefs colorPrefs = new ColorPrefs();
        colorPrefs.applyColorsToViews(rootView, color);
    }

    /**
     * Runs on every resume. Each call replaces the earlier click listener rather than adding a
     * second one. Extra value 1 is passed to ActivityPlan, which reads its meaning there.
     */
    private void setupPlanButton(){
        final LinearLayout part1 = rootView.findViewById(R.id.part1);
        part1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityPlan.class);
                intent.putExtra("sTeRusufru7recajuzubaV", 1);
                startActivity(intent);
                ErrorLogger.logInfo(getActivity(), "ActivityMain:Menu", "Plan");
            }
        });
    }

    private void updateLabels() {
        // A package counts as present when the two stored longs add up to a non-zero value. For
        // example, 0 and 0 give the forecast labels, while 0 and 500 give the remaining labels.
        boolean hasPackage = prefs.getLong(planKey + "CRukuF2craprAnEMu3rA8a", 0) + prefs.getLong(planKey + "7RayukAnUChatHUwat46fr", 0) != 0;
        // Without a package, the same two views are titled as forecasts. With a package they read
        // as remaining data and daily usage.
        if (!hasPackage) {
            textView = rootView.findViewById(R.id.remaining);
            textView.setText(getString(R.string.fragment_forecast));
            textView = rootView.findViewById(R.id.usedDailyTitle);
            textView.setText(getString(R.string.fragment_forecast_daily));
        } else {
            textView = rootView.findViewById(R.id.remaining);
            textView.setText(getString(R.string.fragment_remain));
            textView = rootView.findViewById(R.id.usedDailyTitle);
            textView.setText(getString(R.string.fragment_used_daily));
        }
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Fills the period texts in one of two layouts chosen by pubPeriodTypeSel. A value of 0 gives
     * a single-day period measured in hours. Any other value, including the unset default 2, gives
     * a period in days built from stored dates. An exception is logged under "FragmentM.Text", and
     * views set before it keep their new text.
     */
    @SuppressLint("SetTextI18n")
    private void updateUsageTexts(){
        try {
            //1) Used
            long usedMobile = prefs.getLong(planKey + "C4ubrUgexApamefrApRufR", 0);
            textView = rootView.findViewById(R.id.periodUsedMB);
            GeneralFontTitilliumActivity.applyTypeface(context, textView);
            // Values are shown exactly as stored, with no unit conversion in this method.
            textView.setText(Long.toString(usedMobile));

            //2) Remain
            long remainMobile = prefs.getLong(planKey + "kasteneswuVapha4pesw7t", 0);
            textView = rootView.findViewById(R.id.periodRemainMB);
            GeneralFontTitilliumActivity.applyTypeface(context, textView);
            textView.setText(Long.toString(remainMobile));

            if (prefs.getInt("pubPeriodTypeSel", defaultPeriodType) == 0) {
                textView = rootView.findViewById(R.id.periodFrom);
                textView.setText("0:00");
                // hoursLeft serves both as the label value and as the divisor for the hourly
                // allowance below.
                int hoursLeft = DateUtils.hoursLeftToday();
                textView = rootView.findViewById(R.id.periodEnds);
                textView.setText(Integer.toString(hoursLeft) + " " + getString(R.string.unit_hours));
                textView = rootView.findViewById(R.id.periodTo);
                textView.setText("23:59");

                long usedToday = prefs.getLong(planKey + "THEBR5prUtRestub45eneP", 0);
                textView = rootView.findViewById(R.id.todayUsedMB);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(usedToday));
                textView = rootView.findViewById(R.id.left);
                textView.setText(getString(R.string.fragment_left_hourly));

                //remaining hourly
                long leftHourly = prefs.getLong(planKey + "vuw7abe5afuxufaT6EzABA", 0) / hoursLeft;
                textView = rootView.findViewById(R.id.leftHourlyOrDaily);
                GeneralFontTitilliumActivity.applyTypeface(getActivity(), textView);
                textView.setText(Long.toString(leftHourly));

                // In hourly mode the used-daily row is hidden with INVISIBLE, so it keeps its
                // space and the surrounding layout does not shift.
                textView = rootView.findViewById(R.id.usedDailyTitle);
                textView.setVisibility(View.INVISIBLE);
                textView = rootView.findViewById(R.id.usedDailyMB);
                textView.setVisibility(View.INVISIBLE);
                textView = rootView.findViewById(R.id.usedDailyUnits);
                textView.setVisibility(View.INVISIBLE);

            } else {

                // The period bounds and days remaining are read as precomputed values. Nothing is
                // calculated from dates here.
                String periodFrom = prefs.getString("pubPeriodMonFrom", "");
                textView = rootView.findViewById(R.id.periodFrom);
                textView.setText(periodFrom);
                long daysLeft = prefs.getLong("pubPeriodDayRema", 0);
                textView = rootView.findViewById(R.id.periodEnds);
                textView.setText(Long.toString(daysLeft) + " " + getString(R.string.unit_days));
                String periodTo = prefs.getString("pubPeriodMonTooo", "");
                textView = rootView.findViewById(R.id.periodTo);
                textView.setText(periodTo);

                long usedToday = prefs.getLong(planKey + "THEBR5prUtRestub45eneP", 0);
                textView = rootView.findViewById(R.id.todayUsedMB);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(usedToday));
                textView = rootView.findViewById(R.id.left);
                textView.setText(getString(R.string.fragment_left_daily));

                //remaining daily
                long leftDaily = prefs.getLong(planKey + "vuw7abe5afuxufaT6EzABA", 0);
                textView = rootView.findViewById(R.id.leftHourlyOrDaily);
                GeneralFontTitilliumActivity.applyTypeface(getActivity(), textView);
                textView.setText(Long.toString(leftDaily));

                //usedDaily
                long usedDaily = prefs.getLong(planKey + "kU6rEstufaBUtrEcraRe5E", 0);
                // These views are made visible again because an earlier resume in hourly mode may
                // have hidden them.
                rootView.findViewById(R.id.usedDailyTitle).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.usedDailyUnits).setVisibility(View.VISIBLE);
                textView = rootView.findViewById(R.id.usedDailyMB);
                textView.setVisibility(View.VISIBLE);
                GeneralFontTitilliumActivity.applyTypeface(context, textView);
                textView.setText(Long.toString(usedDaily));
            }

        } catch (Exception ex) {
            ErrorLogger.logError(context, logTag + ".Text", ex.toString());
        }
    }

    /**
     * Passes the stored int to the donut unchanged. The key literal starts with the same text as
     * planKey but is written out in full, so changing planKey does not change this key.
     */
    private void updateDonut(){
        try {
            DonutProgress donutProgress = rootView.findViewById(R.id.DonutProgress);
            donutProgress.setProgress(prefs.getInt("sWECatHAwruCrU3Eta8ethWrudaPu8uru8AQ7DRAfrUp", 0));
        } catch (Exception ex) {
            ErrorLogger.logError(context, logTag + ".ProgressBarCircle", ex.toString());
        }
    }

    /**
     * The maximum is fixed at 100, so the stored int is drawn on a 0 to 100 scale. Values outside
     * that range are left to the progress bar library.
     */
    private void updateProgressBar(){
        //Update the progress bar
        try {
            RoundCornerProgressBar progressBar = rootView.findViewById(R.id.roundCornerProgressBar);
            progressBar.setBackgroundLayoutColor(getResources().getColor(R.color.progressBackground));
            progressBar.setMax(100.0f);
            progressBar.setProgress(prefs.getInt("pubPeriodDayRePe", 0));
        } catch (Exception ex) {
            ErrorLogger.logError(context, logTag + ".ProgressBar", ex.toString());
        }
    }

    /**
     * Rebuilds the chart, its legend, its click target and the maximum label. It is called from
     * onResume, from the switch listener and from saveColor, so it must stay safe to call
     * repeatedly. It re-registers its listeners on each call. Errors are logged under
     * "FragmentM.Graph".
     */
    private void updateGraph(){
        try {
            final TextView tvGraphSwitch = rootView.findViewById(R.id.tvGraphSwitch);
            if(showingData){
                tvGraphSwitch.setText(context.getString(R.string.fragment_data));
            } else {
                tvGraphSwitch.setText(context.getString(R.string.title_speed));
            }
            tvGraphSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the mode and redraws at once. The redraw also replaces this listener
                    // with a fresh one.
                    showingData = !showingData;
                    updateGraph();
                    if(!"sWECatHAwruCrU3Eta8eth".equals("raP5preprU3H2NUbruCHEp")) {
                        Toast.makeText(context, context.getString(R.string.for_more_information_tap_on_graph), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //generate data to chart
            int uploadColor = prefs.getInt("colorMobi", defaultColor);
            // Download bars use a darker shade of the stored colour so the two stacked parts can
            // be told apart. The legend swatches get the same pair of colours.
            int downloadColor = ColorUtils.darken(uploadColor);
            View downloadLegend = rootView.findViewById(R.id.ivDownlo);
            View uploadLegend = rootView.findViewById(R.id.ivUpload);
            downloadLegend.setBackgroundColor(downloadColor);
            uploadLegend.setBackgroundColor(uploadColor);

            // hasData decides whether the chart or the placeholder is shown. max keeps the largest
            // stacked total for the label.
            boolean hasData = false;
            List<Column> columns = new ArrayList<>();
            float max = 0;
            // One column per day key, from 31 down to 1, so the first column added is day 31. A
            // day with no stored key reads as 0.
            for (int day = 31; day > 0; day--) {
                float download;
                float upload;
                List<SubcolumnValue> values = new ArrayList<>();
                if(showingData) {
                    // Volume keys look like "MOBILE.DOWNLOAD.5". Speed keys look like
                    // "strDownloadMax.M.5". The long is widened to float for the chart.
                    download = prefs.getLong(networkType + ".DOWNLOAD." + day, 0);
                    upload = prefs.getLong(networkType + ".UPLOAD." + day, 0);
                } else {
                    download = prefs.getLong("strDownloadMax" + keySuffix + day, 0);
                    upload = prefs.getLong("strUploadMax" + keySuffix + day, 0);
                }
                // The stacked total is compared, not each part. For example, download 3 and upload
                // 4 give a candidate of 7.
                if(download + upload > max){
                    max = download + upload;
                }
                values.add(new SubcolumnValue(download, downloadColor));
                values.add(new SubcolumnValue(upload, uploadColor));
                // Only a positive value marks the chart as having data. If all 31 days are zero,
                // the placeholder text is shown instead.
                if (download > 0 || upload > 0) {
                    hasData = true;
                }
                Column column = new Column(values);
                // Values stay hidden until a column is selected.
                column.setHasLabels(false);
                column.setHasLabelsOnlyForSelected(true);
                columns.add(column);
            }
            ColumnChartData chartData = new ColumnChartData(columns);
            chartData.setStacked(true);
            // Both axes are removed, so the maximum label below is the only scale shown.
            chartData.setAxisXBottom(null);
            chartData.setAxisYLeft(null);

            //View Columns
            if (hasData) {
                ColumnChartView chartView = rootView.findViewById(R.id.columnChartView);
                chartView.setVisibility(View.VISIBLE);
                TextView dataNotAvailableText = rootView.findViewById(R.id.dataNotAvailable);
                dataNotAvailableText.setVisibility(View.GONE);
                LinearLayout dataLegend = rootView.findViewById(R.id.dataLegend);
                dataLegend.setVisibility(View.VISIBLE);
                chartView.setColumnChartData(chartData);
                // The target activity is chosen at tap time from the showingData field, so it
                // follows the mode in use when the user taps.
                chartView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //open detailed graph from graphic view
                        if(showingData) {
                            Bundle extras = new Bundle();
                            // Both detail activities receive type 2 in their extras.
                            extras.putInt("type", 2);
                            Intent intent = new Intent();
                            intent.setClass(context, ActivityDayByDayData.class);
                            intent.setAction(ActivityDayByDayData.class.getName());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(extras);
                            context.startActivity(intent);
                        } else {
                            if(!"sWECatHAwruCrU3Eta8eth".equals("raP5preprU3H2NUbruCHEp")) {
                                Bundle extras = new Bundle();
                                extras.putInt("type", 2);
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

                TextView maxText = rootView.findViewById(R.id.max);

                // How max is scaled depends on the stats permission. Without it, volume values are
                // divided by 1024 twice, so 5242880 shows as "5 MB". With it, volume is shown as
                // stored. Speed values are divided by 1024 twice in both cases. The float is cast
                // to long first, so fractions are dropped.
                if (!DataUsagePermission.isStatsGranted(prefs)){
                    if(showingData) {
                        maxText.setText(String.format("%s MB", Long.toString(((long) max / 1024 / 1024))));
                    } else {
                        maxText.setText(String.format("%s MB/s", Long.toString(((long) max / 1024 / 1024))));
                    }
                } else {
                    if(showingData) {
                        maxText.setText(String.format("%s MB", Long.toString(((long) max))));
                    } else {
                        maxText.setText(String.format("%s MB/s", Long.toString(((long) max / 1024 / 1024))));
                    }
                }
            } else {
                //show/hide elements
                ColumnChartView chartView = rootView.findViewById(R.id.columnChartView);
                // With no data the chart is removed, the placeholder is shown, and the legend
                // keeps its space because it is INVISIBLE.
                chartView.setVisibility(View.GONE);
                TextView dataNotAvailableText = rootView.findViewById(R.id.dataNotAvailable);
                dataNotAvailableText.setVisibility(View.VISIBLE);
                LinearLayout dataLegend = rootView.findViewById(R.id.dataLegend);
                dataLegend.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(context, logTag + ".Graph", ex.toString());
        }
    }

    /**
     * Called once from onCreateView. Each menu icon starts its own activity and logs the choice
     * under "ActivityMain:Menu".
     */
    private void setupMenuButtons(){
        ImageView menuApps = rootView.findViewById(R.id.ivApps);
        menuApps.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityApps.class);
                startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Apps");
            }
        });
        ImageView menuNow = rootView.findViewById(R.id.ivNow);
        menuNow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityNow.class);
                startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Now");
            }
        });
        ImageView menuSettings = rootView.findViewById(R.id.ivSettings);
        menuSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivitySettings.class);
                startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Settings");
            }
        });
        ImageView menuPlan = rootView.findViewById(R.id.ivPlan);
        menuPlan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityPlan.class);
                startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Plan");
            }
        });
        ImageView menuPackage = rootView.findViewById(R.id.ivPackage);
        menuPackage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityPackage.class);
                startActivity(intent);
                ErrorLogger.logInfo(context, "ActivityMain:Menu", "Package");
            }
        });
        // Resetting statistics is offered only while the stats permission is not granted.
        // Otherwise the reset row and its divider are hidden.
        if (!DataUsagePermission.isStatsGranted(prefs)){
            ImageView menuReset = rootView.findViewById(R.id.ivReset);
            menuReset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog works on this fragment's own preferences and shared editor.
                    ResetDialog.show(context, prefs, prefsEditor);
                    ErrorLogger.logInfo(context, "ActivityMain:Menu", "ResetStatistics");
                }
            });
        } else {
            rootView.findViewById(R.id.vwReset).setVisibility(View.GONE);
            LinearLayout llReset = rootView.findViewById(R.id.llReset);
            llReset.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the colour dialog with the stored colour, or defaultColor when unset, and colorMode.
     * It needs initPrefs and onCreateView to have run.
     */
    public void openColorDialog(){
        showColorDialog(prefs.getInt(colorKey, defaultColor), colorMode);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //region Overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // applyColor and setupMenuButtons both read prefs, so initPrefs must already have
        // run by the time the view is created here.
        rootView = inflater.inflate(R.layout.fragment_main_shared, container, false);
        applyColor();
        setupMenuButtons();
        return rootView;
    }

    /**
     * Preferences are loaded here because onCreate runs before onCreateView, which reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPrefs();

    }

    /**
     * Refreshing on every resume shows values that other activities changed while this fragment
     * was in the background. updateLabels runs before updateUsageTexts, so the usedDailyTitle text
     * is set before its visibility is decided.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateLabels();
        setupPlanButton();
        updateUsageTexts();
        updateDonut();
        updateProgressBar();
        updateGraph();
    }
    //endregion

    public void showColorDialog(final int color, final int mode) {
        // Builds the colour dialog. Android requires requestWindowFeature to be called before
        // setContentView, so that order must be kept.
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_color);
        dialog.show();

        final ColorPrefs colorPrefs = new ColorPrefs();

        final ColorPicker picker = dialog.findViewById(R.id.picker);
        final LinearLayout llReset = dialog.findViewById(R.id.llReset);
        // The reset row's background must be a GradientDrawable for this cast to succeed. It
        // serves as the swatch that mirrors the picker's colour.
        final GradientDrawable swatch = (GradientDrawable) llReset.getBackground();

        //coloring cardview in the color of current theme
        swatch.setColor(color);
        llReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views get the colour the dialog opened with, while the reset value goes only
                // to the swatch and picker. A mode outside 0 to 2 leaves both unchanged.
                colorPrefs.applyColorsToViews(rootView, color);
                //reset to the default color of the selected type
                switch (mode) {
                    case 0: {
                        swatch.setColor(-5111783);
                        picker.setColor(-5111783);
                        break;
                    }
                    case 1: {
                        swatch.setColor(defaultColor);
                        picker.setColor(defaultColor);
                        break;
                    }
                    case 2: {
                        swatch.setColor(-16747712);
                        picker.setColor(-16747712);
                        break;
                    }
                }
            }
        });

        final SVBar svBar = dialog.findViewById(R.id.svbar);
        final OpacityBar opacityBar = (OpacityBar) dialog.findViewById(R.id.opacitybar);
        // Links the saturation/value and opacity bars to this picker before the starting colour is
        // set.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setColor(color);
        picker.setBackgroundColor(context.getResources().getColor(R.color.GeneralDialogBackgroundDark));

        // There is no confirm step. Each colour change is saved and the chart is redrawn straight
        // away through saveColor.
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                swatch.setColor(color);
                saveColor(color);
            }
        });

        LinearLayout llDialog = dialog.findViewById(R.id.llDialog);
        GradientDrawable dialogBackground = (GradientDrawable) llDialog.getBackground();
        dialogBackground.setColor(context.getResources().getColor(R.color.GeneralDialogBackgroundDark));

        //Set onKey event of dialog
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // onKey returns true for every key, so all key events are consumed while the
                // dialog has focus. Back clears the drawing caches and closes the dialog. Touching
                // outside still cancels it because of setCancelable(true).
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

    //region Save color
    public void saveColor(int color) {
        // Recolours the views, stores the colour, then redraws the chart. updateGraph reads the
        // colour back from prefs, and apply updates the in-memory values before writing to disk,
        // so the redraw uses the new colour.
        ColorPrefs colorPrefs = new ColorPrefs();
        colorPrefs.applyColorsToViews(rootView, color);
        prefsEditor.putInt(colorKey, color).apply();
        updateGraph();
    }
    //endregion

}
