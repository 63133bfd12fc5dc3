/*
 * Numbers only ONLINE, ONLINE_SG and ONLINE_US as 1 to 3 in a table indexed by Environment
 * ordinal. Every other constant reads 0, so a branch on this table sends all non-online
 * environments to one default case.
 */
package app.environmentmap;

import com.soltelio.payment.data.api.Environment;

/**
 * Maps the online Environments to their switch indices.
 */
public abstract class PartialEnvironmentOrdinalMap {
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
