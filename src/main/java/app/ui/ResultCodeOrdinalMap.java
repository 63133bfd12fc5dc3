/*
 * Fills, at class load, a table sized to ResultCode.values(). Slots 1 and 2 map to themselves and
 * slot 0 maps to 3. The slots are fixed numbers, not looked up from constant ordinals.
 */
package app.ui;

/**
 * Maps ResultCode constants to their switch indices.
 */
public abstract class ResultCodeOrdinalMap {
    public static final int[] $SwitchMap$app$ui$ResultCode;

    static {
        // Needs at least three ResultCode constants; fewer would throw
        // ArrayIndexOutOfBoundsException, which the NoSuchFieldError handlers do not catch.
        int[] map = new int[ResultCode.values().length];
        try {
            map[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ResultCodeCompanion companion = ResultCode.Companion;
            map[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ResultCodeCompanion companion = ResultCode.Companion;
            map[0] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$ui$ResultCode = map;
        int[] styleMap = new int[DisplayStyle.values().length];
        try {
            styleMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DisplayStyle style = DisplayStyle.DEFAULT;
            styleMap[0] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
