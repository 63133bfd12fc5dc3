/*
 * Builds, once at class load, an int table indexed by Environment ordinal that gives each of the
 * nine constants a case number from 1 to 9, so code can branch on that number. The order here is
 * online regions, then UAT, SANDBOX, DEV, then test regions. That order fixes the numbers: SANDBOX
 * gets 5 here but 9 in the full table.
 */
package app.profiling;

import com.soltelio.payment.data.api.Environment;

/**
 * Maps each Environment to its switch index.
 */
public abstract class EnvironmentOrdinalMap {
    public static final int[] SWITCH_INDEX;

    static {
        // Sized from values() so every ordinal fits; a slot never assigned keeps 0, which no case
        // number uses.
        int[] map = new int[Environment.values().length];
        try {
            // Each store is guarded on its own, so a constant missing at run time leaves only its
            // slot at 0.
            map[Environment.ONLINE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.ONLINE_SG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.ONLINE_US.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.UAT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.SANDBOX.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.DEV.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.TEST.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.TEST_SG.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.TEST_US.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDEX = map;
    }
}
