/*
 * Holds one mutable enabled flag, false by default, with no synchronization.
 */
package payment.sheet;

public final class SheetFlags {
    public boolean enabled;
}
