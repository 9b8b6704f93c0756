// Stand-in network for the app's three servers, used by tests and the start command: inside this JVM
// it maps their host names to 127.0.0.1, trusts a certificate made in memory for them and serves HTTPS
// on 127.0.0.1:443, dispatching by Host header to CatalogStub, LicenceStub and UpdateStub.
// Needs --add-opens java.base/java.net=ALL-UNNAMED.
package app.ixvolor.stubs

import app.ixvolor.BuildConfig
import app.ixvolor.catalog.CatalogHost
import com.sun.net.httpserver.*
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.*
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.*
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.*
import org.bouncycastle.cert.jcajce.*
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

class Req(val method: String, val host: String, val path: String, private val h: Headers, val body: String) {
    fun header(name: String): String? = h.getFirst(name)
    fun json() = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
}

class Res(val status: Int, val type: String, val body: ByteArray)

fun json(o: JSONObject, status: Int = 200) = Res(status, "application/json; charset=utf-8", o.toString().toByteArray())
fun text(s: String, type: String = "text/html; charset=utf-8", status: Int = 200) = Res(status, type, s.toByteArray())
val notFound get() = text("not found", "text/plain", 404)

object StubServers {
    /** A served request; a catalogue host appears only as "catalog", "www.catalog", "alt" or "www.alt". */
    data class Hit(val method: String, val host: String, val path: String, val userAgent: String?, val referer: String?, val status: Int)

    private val hits = CopyOnWriteArrayList<Hit>()
    fun log(): List<Hit> = hits.toList()
    fun clear() = hits.clear()

    val licenceHost: String get() = URI(BuildConfig.LICENSE_API_BASE).host
    val updateHost: String get() = URI(BuildConfig.UPDATE_MANIFEST_URL).host
    private val labels get() = CatalogHost.host().let { c -> CatalogHost.altHost().let { a -> mapOf(c to "catalog", "www.$c" to "www.catalog", a to "alt", "www.$a" to "www.alt") } }
    val names: Set<String> get() = labels.keys + CatalogStub.HOSTERS + CatalogStub.TV + licenceHost + updateHost

    /** [s] with the catalogue host names (and their first labels) replaced by their labels. */
    fun mask(s: String?): String? {
        val m = labels + listOf(CatalogHost.altHost() to "alt", CatalogHost.host() to "catalog").map { (h, l) -> h.substringBefore('.') to l }
        return s?.let { Regex(m.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }).replace(it) { r -> m[r.value]!! } }
    }

    private var server: HttpsServer? = null
    private const val KEY = "app.ixvolor.stubs.server"

    /**
     * Starts the stand-ins (idempotent; takes over from a copy in another Robolectric sandbox). Call it
     * inside the sandbox, before the app's HTTP clients exist: they take their trust when built.
     */
    @Synchronized fun start() {
        val props = System.getProperties()
        val running = props[KEY] as HttpsServer?
        if (running != null && running === server) return
        installDns()
        val ks = props.getOrPut("$KEY.tls") {
            val (kp, cert) = selfSigned("IxVolor stub servers", names.toList())
            KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", kp.private, PW, arrayOf(cert)) }
        } as KeyStore
        installTrust(ks.getCertificate("k") as X509Certificate)
        running?.stop(0)
        // Default providers: under Robolectric Conscrypt, beside which the JDK's own TLS fails to initialise.
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PW) }.keyManagers, null, null)
        var err: Throwable? = null
        // Made on a daemon thread, so the server's threads are daemons too and never hold the JVM.
        Thread {
            err = runCatching {
                server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64).apply {
                    httpsConfigurator = HttpsConfigurator(ctx)
                    executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
                    createContext("/") { handle(it) }
                    start()
                }
            }.exceptionOrNull()
        }.apply { isDaemon = true; start(); join() }
        err?.let { throw it }
        props[KEY] = server
    }

    /** As @Rule: start(), then empty the log and reset the stand-ins' switches and state. */
    val rule = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                start()
                if (d.isTest) { clear(); UpdateStub.serve = UpdateStub.Serve.GOOD; CatalogStub.reset() }
                base.evaluate()
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val uri = ex.requestURI
        val r = Req(ex.requestMethod, host, uri.rawPath, ex.requestHeaders, ex.requestBody.readBytes().decodeToString())
        val res = try {
            when {
                host == licenceHost && r.path.startsWith("/api/") -> LicenceStub.handle(r)
                host == updateHost -> UpdateStub.handle(r)
                host in names -> CatalogStub.handle(r)
                else -> notFound
            }
        } catch (e: Exception) {
            text("stub error: ${mask(e.toString())}", "text/plain", 500)
        }
        hits += Hit(r.method, labels[host] ?: host, mask(r.path + (uri.rawQuery?.let { "?$it" } ?: ""))!!, r.header("User-Agent"), mask(r.header("Referer")), res.status)
        ex.responseHeaders.add("Content-Type", res.type)
        val body = if (r.method == "HEAD") ByteArray(0) else res.body
        ex.sendResponseHeaders(res.status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** Swaps InetAddress's resolver for one answering 127.0.0.1 for [names], the rest as before. */
    private fun installDns() {
        val f = InetAddress::class.java.getDeclaredField("nameService").apply { isAccessible = true }
        val orig = f.get(null)
        if (Proxy.isProxyClass(orig.javaClass)) return
        val iface = Class.forName("java.net.InetAddress\$NameService")
        val ours = names
        f.set(null, Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, a ->
            val name = (a[0] as? String)?.lowercase()
            if (m.name == "lookupAllHostAddr" && name in ours) arrayOf(InetAddress.getByAddress(name, byteArrayOf(127, 0, 0, 1)))
            else try { m.isAccessible = true; m.invoke(orig, *a) } catch (e: InvocationTargetException) { throw e.cause!! }
        })
    }

    private val PW = "stubpass".toCharArray()

    /** An RSA key pair and a self-signed certificate for it, with [dns] as subject alternative names. */
    fun selfSigned(cn: String, dns: List<String> = emptyList()): Pair<KeyPair, X509Certificate> {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$cn")
        val b = JcaX509v3CertificateBuilder(name, BigInteger(64, SecureRandom()), Date(0), Date(4_000_000_000_000), name, kp.public)
        if (dns.isNotEmpty()) b.addExtension(Extension.subjectAlternativeName, false, GeneralNames(dns.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()))
        return kp to JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private)))
    }

    /**
     * Trusts [cert] beside the JDK's roots: a provider's TrustManagerFactory made the default algorithm
     * (what OkHttp's platform trust manager asks for), the default SSLContext and HttpsURLConnection's.
     */
    private fun installTrust(cert: X509Certificate) {
        val ks = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stub", cert) }
        val jdk = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(null as KeyStore?) }
        (jdk.trustManagers[0] as X509TrustManager).acceptedIssuers.forEachIndexed { i, c -> ks.setCertificateEntry("ca$i", c) }
        // The first PKIX factory's managers (Conscrypt's under Robolectric): the kind the client platform expects.
        fun managers(k: KeyStore?) = TrustManagerFactory.getInstance("PKIX").apply { init(k ?: ks) }.trustManagers
        val p = object : Provider("IxStubTrust", "1", "stub trust") {
            init {
                putService(object : Service(this, "TrustManagerFactory", "IxStubPKIX", "stub", null, null) {
                    override fun newInstance(param: Any?): Any = object : TrustManagerFactorySpi() {
                        var tms = managers(null)
                        override fun engineInit(k: KeyStore?) { tms = managers(k) }
                        override fun engineInit(spec: ManagerFactoryParameters?) {}
                        override fun engineGetTrustManagers() = tms
                    }
                })
            }
        }
        Security.removeProvider(p.name)
        Security.addProvider(p)
        Security.setProperty("ssl.TrustManagerFactory.algorithm", "IxStubPKIX")
        val ctx = SSLContext.getInstance("TLS").apply { init(null, managers(null), null) }
        SSLContext.setDefault(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
    }
}
