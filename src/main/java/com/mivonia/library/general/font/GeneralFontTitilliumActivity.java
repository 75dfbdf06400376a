package com.mivonia.library.general.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.mivonia.library.R;

/**
 * Base activity that sets up the regular font on create and loads the bold typeface into a shared
 * static field.
 */
public class GeneralFontTitilliumActivity extends AppCompatActivity {

    public static String regularFontFile = "Titillium-Regular.otf";
    public static String boldFontFile = "Titillium-Bold.otf";

    public static Typeface typeface;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(a.a.a.a.b.a(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        a.a.a.a.a_2.a(new a.a.a.a.a_2.a_3()
                .a(regularFontFile)
                .a(R.attr.fontPath)
                .a()
        );
        // Static and set only here, so applyTypeface passes null until some instance's onCreate
        // has run.
        typeface = Typeface.createFromAsset(getAssets(), boldFontFile);

    }

    public static void applyTypeface(Context context, TextView textView) {
        textView.setTypeface(typeface);
    }


}
