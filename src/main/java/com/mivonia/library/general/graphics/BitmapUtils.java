package com.mivonia.library.general.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtils {

    /**
     * Fills a width x height bitmap with a vertical gradient from startColor at the top to endColor
     * at the bottom. Equal colours give one flat fill; alpha is kept.
     */
    public static Bitmap createGradientBitmap(int startColor, int endColor, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }
}
