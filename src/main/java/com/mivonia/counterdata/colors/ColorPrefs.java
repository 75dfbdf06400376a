/*
 * Reads the mobile, Wi-Fi and roaming colors from shared preferences and paints view backgrounds
 * with a chosen color. Each getter falls back to a fixed default color when nothing is stored.
 */
package com.mivonia.counterdata.colors;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.mivonia.counterdata.R;

public class ColorPrefs {

    public static int getRoamColor(final SharedPreferences prefs) {
        return prefs.getInt("colorRoam", -5111783);
    }

    /**
     * The background must be a GradientDrawable or the cast throws ClassCastException. It is
     * recolored in place, without mutate().
     */
    public static void setTextViewColor(final TextView textView, final int color){
        final GradientDrawable drawable = (GradientDrawable) textView.getBackground();
        drawable.setColor(color);
    }
    
    public static int getMobileColor(final SharedPreferences prefs){
        return prefs.getInt("colorMobi", -16742736);
    }
    
    public static int getWifiColor(final SharedPreferences prefs){
        return prefs.getInt("colorWiFi", -16747712);
    }
    
    /**
     * Each background is mutated before setColor so the new color stays with this view's drawable
     * and does not spread to other views built from the same drawable resource. v must contain
     * part1, the progress bar, tvGraphSwitch and part5, or findViewById returns null and the call
     * throws.
     */
    public void applyColorsToViews(final View v, final int color){
        GradientDrawable part1Background = (GradientDrawable) v.findViewById(R.id.part1).getBackground().mutate();
        part1Background.setColor(color);

        ((RoundCornerProgressBar) v.findViewById(R.id.roundCornerProgressBar)).setProgressColor(color);

        GradientDrawable switchBackground = (GradientDrawable) v.findViewById(R.id.tvGraphSwitch).getBackground().mutate();
        switchBackground.setColor(color);

        GradientDrawable part5Background = (GradientDrawable) v.findViewById(R.id.part5).getBackground().mutate();
        part5Background.setColor(color);
    }
}
