package app.ui;

/**
 * Result codes numbered by ResultCodeOrdinalMap.
 */
public enum ResultCode {
    SUCCESS, FAILED, CANCELED
}
