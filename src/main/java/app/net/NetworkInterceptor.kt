package app.net

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of TaskHttpClient's client; passes each request on unchanged.
 */
class NetworkInterceptor : Interceptor {
    /**
     * The request goes on unchanged, so this interceptor alters no traffic.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
