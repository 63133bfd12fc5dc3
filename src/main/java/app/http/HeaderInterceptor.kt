/*
 * Adds the headers a HeaderProvider supplies to each outgoing OkHttp request, without replacing
 * headers the request already has.
 */
package app.http

import com.soltelio.payment.http.HeaderProvider
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor(
    private val headerProvider: () -> HeaderProvider?,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The provider is called anew for every request, and a null provider or empty map sends
        // the request unchanged.
        val providedHeaders = headerProvider()?.getHeaders().orEmpty()
        if (providedHeaders.isEmpty()) {
            return chain.proceed(request)
        }

        val newRequestBuilder = request.newBuilder()
        // Headers already present on the request take precedence over provided ones.
        providedHeaders.forEach { (name, value) ->
            if (request.header(name) == null) {
                newRequestBuilder.header(name, value)
            }
        }
        return chain.proceed(newRequestBuilder.build())
    }
}
