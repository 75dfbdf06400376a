/*
 * Stand-in for the charts library's sub-column value (obfuscated lecho.lib.hellocharts.f.h): a
 * value and its colour.
 */
package lecho.lib.hellocharts.f;

public class h {

    public final float value;
    public final int color;

    public h(float value, int color) {
        this.value = value;
        this.color = color;
    }
}
