/*
 * Singleton helper for numeric conversions: it narrows a long to an int and formats a float as
 * text with at most three decimals.
 */
package net.obvolin.lib.math;

import android.icu.text.DecimalFormat;

public class plusMath {
    private static plusMath instance = null;

    public static plusMath getInstance() {
        if(instance == null) { instance = new plusMath(); }
        return instance;
    }

    /**
     * intValue keeps only the low 32 bits, so 4294967297L becomes 1 rather than failing.
     */
    public int convertLong2Int(long a){
        return Long.valueOf(a).intValue();
    }

    public String convertFloat2String(Float f){
        // The pattern allows up to three fraction digits and drops trailing zeros: 2.5f gives
        // "2.5" and 1.0f gives "1".
        String decimalValue = "#.###";
        return String.valueOf(new DecimalFormat(decimalValue).format(f));
    }

}
