/*
 * Formats numeric strings with a space as the thousands separator, with either one decimal place
 * or none.
 */
package com.mivonia.library.general.numberformat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberFormatter {

    public static String formatDecimal(String n) {
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.0");
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(symbols);
        // Input goes through Float, so non-numeric text throws NumberFormatException and large
        // values lose precision. "1234.56" gives "1 234.6", with the decimal mark taken from the
        // default locale.
        return decimalFormat.format(Float.parseFloat(n));
    }

    public static String formatInteger(String n) {
        DecimalFormat decimalFormat = new DecimalFormat("#,##0");
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(symbols);
        // DecimalFormat rounds half to even, so "2.5" gives "2".
        return decimalFormat.format(Float.parseFloat(n));
    }

}
