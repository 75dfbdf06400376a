/*
 * Orders string table rows by the float value in one column, largest value first.
 */
package com.mivonia.counterdata.sort;

import java.util.Comparator;

public class RowComparators {

    public static class FloatColumnComparator implements Comparator<String[]> {
        private final int column;

        public FloatColumnComparator(int column) {
            this.column = column;
        }

        public int compareByColumn(String[] tableRow1, String[] tableRow2) {

            // Each row needs a parseable number at column. A shorter row or non-numeric text makes
            // Float.valueOf throw.
            final Float item1 = Float.valueOf(tableRow1.length > column ? tableRow1[column] : null);

            final Float item2 = Float.valueOf(tableRow2.length > column ? tableRow2[column] : null);

            // The operands are swapped so that larger values sort first: comparing 3.5 with 1.0
            // returns a negative result, which puts the 3.5 row ahead. NaN counts as the largest
            // value.
            return item2.compareTo(item1);
        }

        @Override
        public int compare(final String[] tableRow1, final String[] tableRow2) {

            return compareByColumn(tableRow1, tableRow2);
        }
    }
}
