package com.mivonia.library.general.color;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Keeps hue, saturation and alpha and scales the brightness to 80%, so the result is a darker
     * shade of the same colour.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
