/*
 * Immutable value holding how saved cards display: two header flags and a visible count. equals,
 * hashCode and toString all use the same three fields.
 */
package payment.sheet;

public final class PaymentSheetSavedCardsState {
    public final boolean showInlineHeader;
    public final boolean showViewMoreHeader;
    /**
     * Not range-checked; negative values are stored as given.
     */
    public final int visibleCardCount;

    public PaymentSheetSavedCardsState(boolean showInlineHeader, boolean showViewMoreHeader, int visibleCardCount) {
        this.showInlineHeader = showInlineHeader;
        this.showViewMoreHeader = showViewMoreHeader;
        this.visibleCardCount = visibleCardCount;
    }

    @Override
    public final String toString() {
        return "PaymentSheetSavedCardsState(showInlineHeader=" + showInlineHeader + ", showViewMoreHeader="
                + showViewMoreHeader + ", visibleCardCount=" + visibleCardCount + ")";
    }

    @Override
    public final int hashCode() {
        // Folds fields with multiplier 31. For (true, false, 2): 1231*31 = 38161, then (1237 +
        // 38161)*31 = 1221338, then plus 2 = 1221340.
        int result = Boolean.hashCode(showInlineHeader) * 31;
        result = (Boolean.hashCode(showViewMoreHeader) + result) * 31;
        return Integer.hashCode(visibleCardCount) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A pattern-matching instanceof rejects null and other types before any field is read.
        if (!(o instanceof PaymentSheetSavedCardsState other)) {
            return false;
        }
        if (showInlineHeader != other.showInlineHeader) {
            return false;
        }
        if (showViewMoreHeader != other.showViewMoreHeader) {
            return false;
        }
        if (visibleCardCount != other.visibleCardCount) {
            return false;
        }
        return true;
    }
}
