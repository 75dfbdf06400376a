/*
 * Stand-in for the charts library's column (obfuscated lecho.lib.hellocharts.f.e): its sub-column
 * values; a(boolean) hasLabels and b(boolean) hasLabelsOnlyForSelected are kept.
 */
package lecho.lib.hellocharts.f;

import java.util.List;

public class e {

    public final List<h> values;
    public boolean hasLabels;
    public boolean hasLabelsOnlyForSelected;

    public e(List<h> values) {
        this.values = values;
    }

    public e a(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public e b(boolean hasLabelsOnlyForSelected) {
        this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
        return this;
    }
}
