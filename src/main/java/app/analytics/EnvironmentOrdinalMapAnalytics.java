/*
 * Gives ONLINE, ONLINE_SG and ONLINE_US the numbers 1, 2 and 3 in an ordinal-indexed table. All
 * other Environment constants read 0. Each store is guarded, so a missing constant leaves only its
 * slot at 0.
 */
package app.analytics;

import com.soltelio.payment.data.api.Environment;

/**
 * Maps the online Environments to their switch indices.
 */
public abstract class EnvironmentOrdinalMapAnalytics {
    public static final int[] SWITCH_INDEX;

    static {
        int[] map = new int[Environment.values().length];
        try {
            map[Environment.ONLINE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.ONLINE_SG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.ONLINE_US.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDEX = map;
    }
}
