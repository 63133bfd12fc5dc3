/*
 * Adds offset to a string's hash, then multiplies; overflow wraps and null throws.
 */
package app.util;

public abstract class HashUtil {
    public static int combineHash(String value, int offset, int multiplier) {
        return (value.hashCode() + offset) * multiplier;
    }
}
