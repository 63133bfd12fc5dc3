package app.ui;

/**
 * Result codes numbered by ResultCodeOrdinalMap.
 */
public enum ResultCode {
    SUCCESS, FAILED, CANCELED;

    public static final ResultCodeCompanion Companion = new ResultCodeCompanion();
}
