/*
 * Stand-in for the charts library's column chart data: the columns, whether they are stacked, and
 * the bottom and left axes.
 */
package lecho.lib.hellocharts.model;

import java.util.List;

public class ColumnChartData {

    public final List<Column> columns;
    public boolean stacked;
    public Axis axisXBottom;
    public Axis axisYLeft;

    public ColumnChartData(List<Column> columns) {
        this.columns = columns;
    }

    public ColumnChartData setStacked(boolean stacked) {
        this.stacked = stacked;
        return this;
    }

    public ColumnChartData setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
        return this;
    }

    public ColumnChartData setAxisYLeft(Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
        return this;
    }
}
