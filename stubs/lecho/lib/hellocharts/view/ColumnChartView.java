/*
 * Stand-in for the charts library's ColumnChartView: it draws the columns it is given as plain
 * bars, one column per slot from left to right, sub-columns stacked bottom up when the data is
 * stacked and side by side otherwise, scaled to the tallest column.
 */
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;

/**
 * Unlike the library's view, this stub draws only plain bars scaled so the tallest column fills
 * the height: axes, labels and the label flags are ignored, and it has no touch selection or zoom.
 */
public class ColumnChartView extends View {

    private final Paint paint = new Paint();
    private ColumnChartData data;

    public ColumnChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnChartData(ColumnChartData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.columns.isEmpty()) {
            return;
        }
        float max = 0;
        for (Column column : data.columns) {
            float sum = 0;
            for (SubcolumnValue value : column.values) {
                sum = data.stacked ? sum + value.value : Math.max(sum, value.value);
            }
            max = Math.max(max, sum);
        }
        if (max <= 0) {
            return;
        }
        float slot = (float) getWidth() / data.columns.size();
        float height = getHeight();
        for (int i = 0; i < data.columns.size(); i++) {
            Column column = data.columns.get(i);
            float bottom = height;
            int count = column.values.size();
            for (int j = 0; j < count; j++) {
                SubcolumnValue value = column.values.get(j);
                paint.setColor(value.color);
                float top = value.value / max * height;
                if (data.stacked) {
                    canvas.drawRect(i * slot + slot * 0.15f, bottom - top, (i + 1) * slot - slot * 0.15f, bottom, paint);
                    bottom -= top;
                } else {
                    float width = slot * 0.7f / count;
                    float left = i * slot + slot * 0.15f + j * width;
                    canvas.drawRect(left, height - top, left + width, height, paint);
                }
            }
        }
    }
}
