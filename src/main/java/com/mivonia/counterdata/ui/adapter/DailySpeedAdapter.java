/*
 * Binds a four-column day list of a label and three values, showing the value strings exactly as
 * given, with no number formatting. labels alone backs the ArrayAdapter, so it sets the row count.
 * The three other arrays are indexed by the same position and must be at least as long. Rows are
 * recycled through a holder stored in each view's tag.
 */
package com.mivonia.counterdata.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivonia.counterdata.R;

public class DailySpeedAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;
    private String[] labels;
    private String[] firstValues;
    private String[] secondValues;
    private String[] thirdValues;

    /**
     * context must be an Activity, because its layout inflater is obtained through a cast.
     */
    public DailySpeedAdapter(Context context, int layout, String[] labels, String[] firstValues,
                             String[] secondValues, String[] thirdValues) {
        super(context, layout, labels);
        inflater = ((Activity) context).getLayoutInflater();
        this.labels = labels;
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.thirdValues = thirdValues;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_daybyday_speed, parent, false);
            SpeedViewHolder viewHolder = new SpeedViewHolder();
            viewHolder.labelView = (TextView) view.findViewById(R.id.tv1);
            viewHolder.value1View = (TextView) view.findViewById(R.id.tv2);
            viewHolder.value2View = (TextView) view.findViewById(R.id.tv3);
            viewHolder.value3View = (TextView) view.findViewById(R.id.tv4);
            view.setTag(viewHolder);
        }

        // Each bind overwrites all four texts, so a recycled row shows nothing from its previous
        // position.
        SpeedViewHolder viewHolder = (SpeedViewHolder) view.getTag();
        viewHolder.labelView.setText(labels[position]);
        viewHolder.value1View.setText(firstValues[position]);
        viewHolder.value2View.setText(secondValues[position]);
        viewHolder.value3View.setText(thirdValues[position]);

        return view;
    }

    private static class SpeedViewHolder {
        TextView labelView;
        TextView value1View;
        TextView value2View;
        TextView value3View;
    }

}
