/*
 * Stand-in for the colour picker library's OpacityBar: a clear-to-solid strip; a touch sets the
 * opacity of the linked ColorPicker's colour.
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

/**
 * Unlike the library's bar, which shades from clear to the picker's current colour and draws a
 * pointer, this stub always paints a fixed clear-to-dark-gray strip without a pointer.
 */
public class OpacityBar extends View {

    private final Paint paint = new Paint();
    ColorPicker picker;
    int alpha = 255;

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        alpha = (int) Math.max(0, Math.min(255, event.getX() / getWidth() * 255));
        if (picker != null) {
            picker.update();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.TRANSPARENT, Color.DKGRAY, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
