/*
 * Fills, at class load, a table sized to ResultCode.values(). FAILED and CANCELED map to 1 and 2,
 * and SUCCESS maps to 3.
 */
package app.ui;

/**
 * Maps ResultCode constants to their switch indices.
 */
public abstract class ResultCodeOrdinalMap {
    public static final int[] SWITCH_INDEX;

    static {
        int[] map = new int[ResultCode.values().length];
        try {
            map[ResultCode.FAILED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[ResultCode.CANCELED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[ResultCode.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDEX = map;
    }
}
