/*
 * Stand-in for the round corner progress bar library's RoundCornerProgressBar: a rounded bar in
 * the background colour with the progress part of it (progress of max) filled in the progress
 * colour.
 */
package com.akexorcist.roundcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundCornerProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int backgroundLayoutColor = Color.LTGRAY;
    private int progressColor = Color.rgb(0, 150, 136);
    private float max = 100f;
    private float progress;

    /**
     * The custom layout attributes go only to View and are never read here, so XML-set progress,
     * max and colours keep these defaults; the library reads them.
     */
    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundLayoutColor(int color) {
        backgroundLayoutColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        paint.setColor(backgroundLayoutColor);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, paint);
        paint.setColor(progressColor);
        float part = max <= 0 ? 0 : Math.min(progress, max) / max;
        canvas.drawRoundRect(new RectF(0, 0, getWidth() * part, getHeight()), radius, radius, paint);
    }
}
