/*
 * Stand-in for the charts library's column chart data (obfuscated lecho.lib.hellocharts.f.f): the
 * columns, whether they are stacked (a(boolean)), and the bottom (a(b)) and left (b(b)) axes.
 */
package lecho.lib.hellocharts.f;

import java.util.List;

public class f {

    public final List<e> columns;
    public boolean stacked;
    public b axisXBottom;
    public b axisYLeft;

    public f(List<e> columns) {
        this.columns = columns;
    }

    public f a(boolean stacked) {
        this.stacked = stacked;
        return this;
    }

    public f a(b axisXBottom) {
        this.axisXBottom = axisXBottom;
        return this;
    }

    public f b(b axisYLeft) {
        this.axisYLeft = axisYLeft;
        return this;
    }
}
