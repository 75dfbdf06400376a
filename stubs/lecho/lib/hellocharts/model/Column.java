/*
 * Stand-in for the charts library's column: its sub-column values; the flags of setHasLabels and
 * setHasLabelsOnlyForSelected are kept.
 */
package lecho.lib.hellocharts.model;

import java.util.List;

public class Column {

    public final List<SubcolumnValue> values;
    public boolean hasLabels;
    public boolean hasLabelsOnlyForSelected;

    public Column(List<SubcolumnValue> values) {
        this.values = values;
    }

    public Column setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public Column setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
        return this;
    }
}
