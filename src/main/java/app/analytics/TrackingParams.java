/*
 * Reduces a URL to host and path and packs it with payment details into an ordered map for
 * tracking. parseUrlParts never throws and never returns null parts. buildTrackingParams calls it
 * and then lays out six keys in a fixed order.
 */
package app.analytics;

import java.net.URI;
import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Builds tracking parameters; of the URL only host and path are kept.
 */
public abstract class TrackingParams {
    public static Payment3DSSanitizedUrl parseUrlParts(String raw) {
        String trimmed;
        // Null and surrounding whitespace are both folded into one trimmed string before the blank
        // check.
        if (raw != null) {
            trimmed = StringsKt.trim(raw).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        // Blank input skips parsing and returns two empty parts.
        if (StringsKt.isBlank(trimmed)) {
            return new Payment3DSSanitizedUrl("", "");
        }
        Payment3DSSanitizedUrl parsed;
        try {
            URI uri = new URI(trimmed);
            String host = uri.getHost();
            // A relative string such as a/b has no host, so it yields host empty and path a/b.
            // Query and fragment are always dropped.
            if (host == null) {
                host = "";
            }
            String path = uri.getPath();
            if (path == null) {
                path = "";
            }
            parsed = new Payment3DSSanitizedUrl(host, path);
        } catch (Throwable e) {
            parsed = new Payment3DSSanitizedUrl("", "");
        }
        return parsed;
    }

    public static LinkedHashMap<String, Object> buildTrackingParams(String paymentMethod, String source, String stage, String result,
            String url) {
        Payment3DSSanitizedUrl parsed = parseUrlParts(url);
        // Only paymentMethod is defaulted to empty; source, stage and result pass through even if
        // null.
        if (paymentMethod == null) {
            paymentMethod = "";
        }
        // A LinkedHashMap keeps the keys in the order written here when iterated.
        return MapsKt.linkedMapOf(new Pair[]{
                TuplesKt.to("paymentMethod", paymentMethod),
                TuplesKt.to("source", source),
                TuplesKt.to("stage", stage),
                TuplesKt.to("result", result),
                TuplesKt.to("urlHost", parsed.getHost()),
                TuplesKt.to("urlPath", parsed.getPath())});
    }
}
