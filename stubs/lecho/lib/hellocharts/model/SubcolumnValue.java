/*
 * Stand-in for the charts library's sub-column value: a value and its colour.
 */
package lecho.lib.hellocharts.model;

public class SubcolumnValue {

    public final float value;
    public final int color;

    public SubcolumnValue(float value, int color) {
        this.value = value;
        this.color = color;
    }
}
