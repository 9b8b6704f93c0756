package app.ixvolor.live

import android.annotation.SuppressLint
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Shared OkHttp clients for LiveTV that accept any certificate and host name.
 *
 * - [apiClient] — catalogue API calls, with the API user agent.
 * - [nakedMediaClient] — media requests with no added headers.
 * - [addonUaMediaClient] — media requests sent with the add-on's user agent.
 */
object TrustAllClients {

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private val base: OkHttpClient by lazy {
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        OkHttpClient.Builder()
            .sslSocketFactory(tls.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    val apiClient: OkHttpClient by lazy { withUserAgent(LiveHeaders.API_UA) }

    val nakedMediaClient: OkHttpClient get() = base

    val addonUaMediaClient: OkHttpClient by lazy { withUserAgent(LiveHeaders.API_UA) }

    private fun withUserAgent(ua: String): OkHttpClient = base.newBuilder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", ua).build())
        }
        .build()
}
