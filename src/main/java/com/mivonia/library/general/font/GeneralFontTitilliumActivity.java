/*
 * An activity base class that routes text inflation through the Calligraphy library with a regular
 * default font and keeps one bold Typeface in a static field. onCreate configures Calligraphy and
 * loads that typeface from assets. applyTypeface hands the typeface to a TextView, so it passes
 * null until some instance has run onCreate.
 */
package com.mivonia.library.general.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.mivonia.library.R;

public class GeneralFontTitilliumActivity extends AppCompatActivity {

    public static String regularFontFile = "Titillium-Regular.otf";
    public static String boldFontFile = "Titillium-Bold.otf";

    public static Typeface typeface;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply font paths while views are inflated.
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault(new uk.co.chrisjenx.calligraphy.CalligraphyConfig.Builder()
                .setDefaultFontPath(regularFontFile)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        typeface = Typeface.createFromAsset(getAssets(), boldFontFile);

    }

    public static void applyTypeface(Context context, TextView textView) {
        textView.setTypeface(typeface);
    }


}
