/*
 * Rounds floats half-up to a given number of decimal places and pads the text with trailing zeros
 * to that count.
 */
package com.mivonia.library.general.rounding;

import java.math.BigDecimal;

public class FloatRounder {
    public static float roundFloat(float f, int places) {
   	    // Starting from Float.toString rounds the shortest printed decimal, so 2.675f becomes 2.68
   	    // rather than being affected by binary error.
   	    BigDecimal bigDecimal = new BigDecimal(Float.toString(f));
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
   	    return bigDecimal.floatValue();
   	}

    public static String toFixedString(float f, int places){
        String formatted = Float.toString(roundFloat(f, places));
        while(formatted.substring(formatted.indexOf(".") + 1, formatted.length()).length() < places){
            formatted = formatted + "0";
        }
        return formatted;
    }
}
