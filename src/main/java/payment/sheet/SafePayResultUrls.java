/*
 * Stores a fixed list of nine result-page URLs. Each URL uses a distinct checkout host and
 * environment prefix, and all share one page path. Matching against this list means exact string
 * comparison unless callers normalize. Adding a host requires a new entry here.
 */
package payment.sheet;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SafePayResultUrls {
    public static final List<String> resultUrls = CollectionsKt.listOf(new String[]{
            "https://dev-checkout.payments.example/result.html",
            "https://test-checkout.payments.example/result.html",
            "https://sandbox-checkout.payments.example/result.html",
            "https://checkout.payments.example/result.html",
            "https://gray-checkout.payments.example/result.html",
            "https://checkout-sg.payments.example/result.html",
            "https://test-checkout-sg.payments.example/result.html",
            "https://checkout-us.payments.example/result.html",
            "https://test-checkout-us.payments.example/result.html"});
}
