/*
 * Numbers SQUARE, ROUNDED and FULL as 1 to 3 in a table indexed by BorderRadius ordinal. Any
 * constant left unset reads 0. A constant missing at run time is caught per slot.
 */
package app.theme;

import com.soltelio.payment.theme.BorderRadius;

/**
 * Maps each BorderRadius to its switch index.
 */
public abstract class BorderRadiusOrdinalMap {
    public static final int[] SWITCH_INDEX;

    static {
        int[] map = new int[BorderRadius.values().length];
        try {
            map[BorderRadius.SQUARE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[BorderRadius.ROUNDED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[BorderRadius.FULL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDEX = map;
    }
}
