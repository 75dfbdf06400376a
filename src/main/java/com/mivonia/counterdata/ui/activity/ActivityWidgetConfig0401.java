/*
 * Lets the user pick text and background colors for one home-screen widget, previews them live,
 * and stores them under keys tied to that widget's ID. onCreate wires things in a fixed order: it
 * gets the default preferences editor, sets up the toolbar and backdrop, binds the preview views,
 * then reads the widget ID and attaches one listener per slider. Each slider writes one of eight
 * channel fields and repaints either the text labels or the background image from them. Tapping
 * the preview frame packs the fields into two ARGB ints, saves them, returns RESULT_OK with the
 * widget ID and closes the activity.
 */
package com.mivonia.counterdata.ui.activity;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.widget.WidgetAlarm;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;
import com.mivonia.library.general.graphics.BitmapUtils;

public class ActivityWidgetConfig0401 extends GeneralFontTitilliumActivity {

    /**
     * Set to this activity in initPreferences; setupBackground, bindViews, saveWidgetConfig and
     * the analytics calls in onStart and onStop all read it, so it must be assigned before any of
     * them runs.
     */
    private Context context;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Stays INVALID_APPWIDGET_ID (0) when the launching intent carries no ID, in which case the
     * colors are saved under keys ending in ".0".
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Scratch value shared by updateTextColor, updateBackgroundPreview and saveWidgetConfig; each
     * recomputes it before use, so it only holds whichever color was packed last.
     */
    private int argbColor;

    /**
     * Channels start at the preview defaults: text 255,255,255 with alpha 255 packs to opaque
     * white 0xFFFFFFFF, and background 33,33,33 with alpha 221 packs to 0xDD212121, a mostly
     * opaque dark grey. The sliders start at these values and overwrite them.
     */
    private int textRed = 255;
    private int textGreen = 255;
    private int textBlue = 255;
    private int textAlpha = 255;
    private int backgroundRed = 33;
    private int backgroundGreen = 33;
    private int backgroundBlue = 33;
    private int backgroundAlpha = 221;

    /**
     * Ends up pointing at the setup background image, which is the one updateBackgroundPreview
     * repaints.
     */
    private ImageView backgroundView;
    private TextView speedTitleView;
    private TextView speedValueView;
    private TextView speedUnitView;
    private TextView timeTitleView;
    private TextView timeValueView;
    private TextView timeUnitView;
    private TextView mobileTitleView;
    private TextView mobileValueView;
    private TextView mobileUnitView;
    private TextView wifiTitleView;
    private TextView wifiValueView;
    private TextView wifiUnitView;
    private TextView quotaTitleView;
    private TextView quotaValueView;
    private TextView quotaUnitView;


    private void setupToolbar() {

        // Setup toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_setup_widget).toUpperCase());
        toolbar.setBackgroundColor(getResources().getColor(R.color.activity_main));

        // Window.setStatusBarColor exists only from Lollipop on, so older releases keep their
        // default status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.activity_main));
        }
    }


    /**
     * Runs first in onCreate because later setup steps use the context field it assigns; every
     * write in saveWidgetConfig goes through the single editor created here.
     */
    private void initPreferences() {

        context = this;
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }


    private void setupBackground() {

        // View.setBackground exists from Jelly Bean on, so only there is the current wallpaper
        // shown behind the preview; older releases get a fixed opaque grey instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable wallpaper = WallpaperManager.getInstance(context).getDrawable();
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayout);
            rl.setBackground(wallpaper);
        }

        else {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayout);
            rl.setBackgroundColor(0xff6e6e6e);
        }
    }


    private void bindViews() {

        TextView tvBackground = (TextView) findViewById(R.id.tvBackground);
        GeneralFontTitilliumActivity.applyTypeface(context, tvBackground);

        TextView tvText = (TextView) findViewById(R.id.tvText);
        GeneralFontTitilliumActivity.applyTypeface(context, tvText);

        // The layout holds two background images; the widget one is hidden, then the field is
        // reassigned to the setup one and made visible, so later repaints land on the setup image.
        backgroundView = (ImageView) findViewById(R.id.backgroundWidget);
        backgroundView.setVisibility(View.GONE);

        backgroundView = (ImageView) findViewById(R.id.backgroundSetup);
        backgroundView.setVisibility(View.VISIBLE);

        speedTitleView = (TextView) findViewById(R.id.tvSpeedTitle);
        speedValueView = (TextView) findViewById(R.id.tvSpeedValue);
        speedUnitView = (TextView) findViewById(R.id.tvSpeedUnit);

        timeTitleView = (TextView) findViewById(R.id.tvTimeTitle);
        timeValueView = (TextView) findViewById(R.id.tvTimeValue);
        timeUnitView = (TextView) findViewById(R.id.tvTimeUnit);

        mobileTitleView = (TextView) findViewById(R.id.tvMobileTitle);
        mobileValueView = (TextView) findViewById(R.id.tvMobileValue);
        mobileUnitView = (TextView) findViewById(R.id.tvMobileUnit);

        wifiTitleView = (TextView) findViewById(R.id.tvWifiTitle);
        wifiValueView = (TextView) findViewById(R.id.tvWifiValue);
        wifiUnitView = (TextView) findViewById(R.id.tvWifiUnit);

        quotaTitleView = (TextView) findViewById(R.id.tvQuotaTitle);
        quotaValueView = (TextView) findViewById(R.id.tvQuotaValue);
        quotaUnitView = (TextView) findViewById(R.id.tvQuotaUnit);
    }


    /**
     * Packs the four text channels into one ARGB int and applies it to all fifteen preview labels:
     * title, value and unit for speed, time, mobile, wifi and quota.
     */
    private void updateTextColor() {

        argbColor = Color.argb(textAlpha, textRed, textGreen, textBlue);
        speedTitleView.setTextColor(argbColor);
        speedValueView.setTextColor(argbColor);
        speedUnitView.setTextColor(argbColor);
        timeTitleView.setTextColor(argbColor);
        timeValueView.setTextColor(argbColor);
        timeUnitView.setTextColor(argbColor);
        mobileTitleView.setTextColor(argbColor);
        mobileValueView.setTextColor(argbColor);
        mobileUnitView.setTextColor(argbColor);
        wifiTitleView.setTextColor(argbColor);
        wifiValueView.setTextColor(argbColor);
        wifiUnitView.setTextColor(argbColor);
        quotaTitleView.setTextColor(argbColor);
        quotaValueView.setTextColor(argbColor);
        quotaUnitView.setTextColor(argbColor);
    }


    private void updateBackgroundPreview() {

        argbColor = Color.argb(backgroundAlpha, backgroundRed, backgroundGreen, backgroundBlue);

        // The same color is passed as both gradient ends, with 400 and 80 as size arguments, and
        // the resulting bitmap becomes the setup image's background.
        Bitmap bitmap = BitmapUtils.createGradientBitmap(argbColor, argbColor, 400, 80);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        backgroundView.setBackgroundDrawable(bitmapDrawable);
    }


    private void setupSeekBars() {

        // Retrieve the widget ID.
        Bundle extras = getIntent().getExtras();
        // The ID is read here so it is set before any tap on the preview can save; with no extras
        // the field keeps INVALID_APPWIDGET_ID.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Tapping the widget preview saves the configuration.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.widget);
        // The whole preview frame acts as the save button; a tap calls saveWidgetConfig, which
        // finishes the activity.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWidgetConfig();
            }
        });

        // Setup seek bars.
        SeekBar sbRedText = (SeekBar) findViewById(R.id.sbRedText);
        // setProgress runs before the listener is attached, so this initial value triggers no
        // repaint; onCreate paints the background preview itself afterwards.
        sbRedText.setProgress(textRed);
        sbRedText.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider progress is used directly as the channel value; Color.argb packs each
                // channel into eight bits, so values are expected in 0 to 255.
                textRed = progress;
                updateTextColor();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar sbGreenText = (SeekBar) findViewById(R.id.sbGreenText);
        sbGreenText.setProgress(textGreen);
        sbGreenText.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textGreen = progress;
                updateTextColor();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar sbBlueText = (SeekBar) findViewById(R.id.sbBlueText);
        sbBlueText.setProgress(textBlue);
        sbBlueText.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textBlue = progress;
                updateTextColor();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar sbTransparencyText = (SeekBar) findViewById(R.id.sbTransparencyText);
        sbTransparencyText.setProgress(textAlpha);
        sbTransparencyText.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textAlpha = progress;
                updateTextColor();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The four background sliders mirror the text ones but repaint the background preview
        // instead of the labels.
        SeekBar sbRedBackground = (SeekBar) findViewById(R.id.sbRedBackground);
        sbRedBackground.setProgress(backgroundRed);
        sbRedBackground.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundRed = progress;
                updateBackgroundPreview();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar sbGreenBackground = (SeekBar) findViewById(R.id.sbGreenBackground);
        sbGreenBackground.setProgress(backgroundGreen);
        sbGreenBackground.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundGreen = progress;
                updateBackgroundPreview();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar sbBlueBackground = (SeekBar) findViewById(R.id.sbBlueBackground);
        sbBlueBackground.setProgress(backgroundBlue);
        sbBlueBackground.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundBlue = progress;
                updateBackgroundPreview();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SeekBar sbTransparencyBackground = (SeekBar) findViewById(R.id.sbTransparencyBackground);
        sbTransparencyBackground.setProgress(backgroundAlpha);
        sbTransparencyBackground.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                backgroundAlpha = progress;
                updateBackgroundPreview();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }


    /**
     * Saves both colors for the current widget, reports success to the widget host and closes the
     * activity; it is reached only by tapping the preview frame.
     */
    private void saveWidgetConfig() {

        argbColor = Color.argb(backgroundAlpha, backgroundRed, backgroundGreen, backgroundBlue);
        // Keys are suffixed with the widget ID so several widgets keep separate colors, e.g. ID 42
        // stores "widgetColorBackground.42" and "widgetColorText.42".
        prefsEditor.putInt("widgetColorBackground." + appWidgetId, argbColor);

        argbColor = Color.argb(textAlpha, textRed, textGreen, textBlue);
        prefsEditor.putInt("widgetColorText." + appWidgetId, argbColor);

        // The enabled flag is one key for all widgets, not suffixed by ID.
        prefsEditor.putBoolean("prefWidgetEnabled", true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the new values are readable right away through the same preferences.
        prefsEditor.apply();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A widget configuration activity must return RESULT_OK with EXTRA_APPWIDGET_ID for the
        // host to keep the new widget.
        setResult(RESULT_OK, resultValue);

        WidgetAlarm.scheduleWidgetUpdate(context);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_widget_config_0401);

        // Order matters: initPreferences sets the context the rest uses, and bindViews must fill
        // the view fields before setupSeekBars and updateBackgroundPreview touch them.
        initPreferences();
        setupToolbar();
        bindViews();
        setupBackground();
        setupSeekBars();
        updateBackgroundPreview();
    }


    /**
     * Start and stop are reported to EasyTracker using the context field assigned in onCreate,
     * which always runs before onStart.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Analytics activity tracking.
        EasyTracker.getInstance(context).activityStart(this);
    }


    @Override
    protected void onStop() {

        super.onStop();

        // Analytics activity tracking.
        EasyTracker.getInstance(context).activityStop(this);
    }
}
