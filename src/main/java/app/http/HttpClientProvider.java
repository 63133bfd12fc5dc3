/*
 * Creates one OkHttpClient lazily, on the first read of httpClient. The client gets fixed timeouts
 * and retry on connection failure. A header interceptor is always added, and a logging interceptor
 * only when debugLogging is true at that moment.
 */
package app.http;

import app.headers.DefaultHeaderProvider;

import com.soltelio.payment.http.HeaderProvider;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.OkHttpClient;

/**
 * Provides a shared OkHttpClient for the SDK.
 */
public abstract class HttpClientProvider {
    /**
     * Null until assigned, so getHeaderProvider returns null before then.
     */
    public static volatile DefaultHeaderProvider defaultHeaderProvider;
    /**
     * Read only once, inside createHttpClient, so it must be set before httpClient is first used;
     * later changes have no effect.
     */
    public static volatile boolean debugLogging;
    public static final Lazy<OkHttpClient> httpClient = LazyKt.lazy(HttpClientProvider::createHttpClient);

    public static final HeaderProvider getHeaderProvider() {
        return defaultHeaderProvider;
    }

    public static final OkHttpClient createHttpClient() {
        TimeUnit unit = TimeUnit.SECONDS;
        // The interceptor receives a method reference rather than the current provider, so each
        // call reads defaultHeaderProvider anew.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(60L, unit)
                .readTimeout(30L, unit)
                .writeTimeout(30L, unit)
                .callTimeout(30L, unit)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HeaderInterceptor(HttpClientProvider::getHeaderProvider));
        if (debugLogging) {
            builder.addInterceptor(new HttpLogInterceptor());
        }
        return builder.build();
    }
}
