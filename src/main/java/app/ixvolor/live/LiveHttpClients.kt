/*
 * Holds the process-wide OkHttp clients for live TV. All of them derive from one lazily built base
 * client with 15 s connect and 20 s read timeouts. The header variants add a User-Agent
 * interceptor on top of that base.
 */
package app.ixvolor.live

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shared OkHttp clients for LiveTV; certificates and host names are checked as the platform does.
 *
 * - [apiClient] — catalogue API calls, with the API user agent.
 * - [nakedMediaClient] — media requests with no added headers.
 * - [addonUaMediaClient] — media requests sent with the add-on's user agent.
 */
object LiveHttpClients {

    /**
     * newBuilder copies share this base's connection pool and dispatcher, so all three clients
     * reuse the same connections.
     */
    private val base: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    val apiClient: OkHttpClient by lazy { withUserAgent(LiveHeaders.API_UA) }

    /**
     * This is a getter, not a copy, so it returns the base client itself.
     */
    val nakedMediaClient: OkHttpClient get() = base

    val addonUaMediaClient: OkHttpClient by lazy { withUserAgent(LiveHeaders.API_UA) }

    /**
     * header() replaces any User-Agent the request already carries rather than adding a second
     * one.
     */
    private fun withUserAgent(ua: String): OkHttpClient = base.newBuilder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", ua).build())
        }
        .build()
}
