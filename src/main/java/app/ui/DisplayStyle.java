package app.ui;

/**
 * Display styles numbered by ResultCodeOrdinalMap.
 */
public enum DisplayStyle {
    DEFAULT, DIALOG
}
