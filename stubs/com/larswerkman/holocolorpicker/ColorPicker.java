/*
 * Stand-in for the colour picker library's ColorPicker: a hue strip with the chosen colour in its
 * middle. A touch picks the hue at that point, shaded by the linked SVBar and OpacityBar.
 * setColor tells the colour listener, as the app's reset swatch expects.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint();
    private OnColorChangedListener listener;
    private SVBar svBar;
    private OpacityBar opacityBar;
    private int color;
    private float hue;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSVBar(SVBar bar) {
        svBar = bar;
        bar.picker = this;
    }

    public void addOpacityBar(OpacityBar bar) {
        opacityBar = bar;
        bar.picker = this;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        changeTo(color);
    }

    private void changeTo(int color) {
        this.color = color;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(color);
        }
    }

    /** The picked hue, shaded by the bars. */
    void update() {
        float value = svBar == null ? 1f : svBar.value;
        int alpha = opacityBar == null ? 255 : opacityBar.alpha;
        changeTo(Color.HSVToColor(alpha, new float[]{hue, 1f, value}));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hue = Math.max(0, Math.min(359.9f, event.getX() / getWidth() * 360f));
        update();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() / 3f, paint);
    }
}
