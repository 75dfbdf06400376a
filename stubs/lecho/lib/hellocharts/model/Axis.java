/*
 * Stand-in for the charts library's axis. The app passes none, so the chart draws no axes.
 */
package lecho.lib.hellocharts.model;

public class Axis {
}
