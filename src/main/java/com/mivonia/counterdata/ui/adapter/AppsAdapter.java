/*
 * Binds rows of a per-app usage list: each position shows the app's name, a size in megabytes, its
 * icon and a two-layer progress bar, and a click opens the system app-details screen for that
 * package. The base ArrayAdapter is given only names, so names.length sets the row count. Every
 * other array is read at the same index and must be at least as long. Rows are recycled through a
 * view holder stored as each view's tag.
 */
package com.mivonia.counterdata.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.library.general.numberformat.NumberFormatter;

public class AppsAdapter extends ArrayAdapter<String> {

    private final String logTag = "MAA";
    private Context context;
    private LayoutInflater inflater;
    private String[] names;
    private String[] packageNames;
    private String[] usedValues;
    private String[] extraValues;
    private String[] sizes;
    private float total;
    private int iconColor;

    /**
     * context must be an Activity, because its layout inflater is taken through a cast; any other
     * context throws ClassCastException here.
     */
    public AppsAdapter(Context context, int layout, float total, String[] names, String[] packageNames,
                       String[] usedValues, String[] extraValues, String[] sizes, int iconColor) {
        super(context, layout, names);
        this.context = context;
        inflater = ((Activity) context).getLayoutInflater();
        this.iconColor = iconColor;
        this.total = total;
        this.names = names;
        this.packageNames = packageNames;
        this.usedValues = usedValues;
        this.extraValues = extraValues;
        this.sizes = sizes;
    }

    /**
     * Scales a value against total onto 0 to 10000, so the bar shows hundredths of a percent; for
     * example, 2.5 of a total of 10 gives 2500. The cast truncates toward zero. A total of 0 gives
     * an infinite or NaN quotient, which casts to Integer.MAX_VALUE or 0.
     */
    private int toPercent(String appValue) {
        float value = Float.parseFloat(appValue) / total;
        return (int) (value * 10000);
    }

    /**
     * Gives the secondary layer: used plus extra over total on the same scale. For example, 2.5
     * and 1.0 of 10 give 3500, so the extra part shows as the band from 2500 to 3500.
     */
    private int toPercent(String usedValue, String extraValue) {
        float value = (Float.parseFloat(usedValue) + Float.parseFloat(extraValue)) / total;
        return (int) (value * 10000);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_apps, parent, false);
            AppsViewHolder viewHolder = new AppsViewHolder();
            viewHolder.container = (LinearLayout) view.findViewById(R.id.ll);
            viewHolder.label = (TextView) view.findViewById(R.id.tv1);
            viewHolder.sizeView = (TextView) view.findViewById(R.id.tv2);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            // The tint is applied only when a row is inflated; iconColor is the same for every
            // row, so recycled rows keep the right tint.
            viewHolder.progressBar.getProgressDrawable().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            view.setTag(viewHolder);
        }

        AppsViewHolder viewHolder = (AppsViewHolder) view.getTag();
        viewHolder.label.setText(names[position]);
        viewHolder.sizeView.setText(NumberFormatter.formatDecimal(sizes[position]) + " [MB]");
        viewHolder.progressBar.setMax(10000);
        viewHolder.progressBar.setProgress(toPercent(usedValues[position]));
        viewHolder.progressBar.setSecondaryProgress(toPercent(usedValues[position], extraValues[position]));
        // icon for each list item
        Drawable drawable;
        try {
            drawable = context.getPackageManager().getApplicationIcon(packageNames[position]);
            viewHolder.iconView.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed: the placeholder of a new row, not a recycled row's icon
            viewHolder.iconView.setImageResource(R.drawable.ic_app_placeholder);
        }
        // A new listener is set on every bind so that a recycled row opens the details of its
        // current package; any launch failure is logged under MAA.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageNames[position]));
                    context.startActivity(intent);
                }
                catch (Exception e) {
                    ErrorLogger.logError(context, logTag, e.toString());
                }
            }
        });

        return view;
    }

    private static class AppsViewHolder {
        LinearLayout container;
        TextView label;
        TextView sizeView;
        ProgressBar progressBar;
        ImageView iconView;
    }

}
