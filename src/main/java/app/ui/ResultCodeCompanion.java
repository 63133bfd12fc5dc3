package app.ui;

/**
 * The type of ResultCode.Companion.
 */
public final class ResultCodeCompanion {
}
