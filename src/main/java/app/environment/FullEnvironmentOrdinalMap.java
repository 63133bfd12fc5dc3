/*
 * Builds a table indexed by Environment ordinal, numbering all nine constants 1 to 9 in this
 * order: online regions, DEV, UAT, the test regions, then SANDBOX. The numbers differ from the
 * profiling table (UAT is 5 here, 4 there), so a table must be read only with the branch written
 * for it.
 */
package app.environment;

import com.soltelio.payment.data.api.Environment;

/**
 * Maps each Environment to its switch index.
 */
public abstract class FullEnvironmentOrdinalMap {
    public static final int[] SWITCH_INDEX;

    static {
        // A slot never assigned stays 0, which no case number uses.
        int[] map = new int[Environment.values().length];
        try {
            // Guarded one by one, so a constant absent at run time zeroes just its own slot.
            map[Environment.ONLINE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.ONLINE_SG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.ONLINE_US.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.DEV.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.UAT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.TEST.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.TEST_SG.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.TEST_US.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            map[Environment.SANDBOX.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDEX = map;
    }
}
