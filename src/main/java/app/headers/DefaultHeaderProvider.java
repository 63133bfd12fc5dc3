/*
 * Supplies every request with one fixed header, RequestSource set to Android, as an immutable
 * single-entry map.
 */
package app.headers;

import com.soltelio.payment.http.HeaderProvider;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class DefaultHeaderProvider implements HeaderProvider {

    @Override
    public final Map getHeaders() {
        return MapsKt.mapOf(TuplesKt.to("RequestSource", "Android"));
    }
}
