/*
 * Stand-in for the colour picker library's SVBar: a dark-to-light strip; a touch sets the
 * brightness of the linked ColorPicker's colour.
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
 * Unlike the library's SVBar, which shades white through the picker's colour to black, this stub
 * paints a fixed black-to-white strip whose touch sets only a 0–1 value.
 */
public class SVBar extends View {

    private final Paint paint = new Paint();
    ColorPicker picker;
    float value = 1f;

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        value = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        if (picker != null) {
            picker.update();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
