/*
 * Stand-in for the charts library's axis (obfuscated lecho.lib.hellocharts.f.b). The app passes
 * none, so the chart draws no axes.
 */
package lecho.lib.hellocharts.f;

public class b {
}
