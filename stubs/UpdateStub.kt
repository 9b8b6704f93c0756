// Stand-in for the update server (BuildConfig.UPDATE_MANIFEST_URL and the APK it names), used by tests
// and the start command. The APK is built at run time with Debian's aapt and apksigner (v2/v3 signature:
// the v1 JAR scheme cannot be read under Robolectric) for the package and versionCode asked for; the
// manifest carries its real SHA-256. [UpdateStub.serve] switches what is served.
package app.ixvolor.stubs

import app.ixvolor.BuildConfig
import java.io.File
import java.io.FileDescriptor
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object UpdateStub {
    enum class Serve {
        /** app.ixvolor, VERSION_CODE + 1, signed by [signerCert], true hash. */
        GOOD,
        /** As GOOD, but the manifest's sha256 is that of other bytes. */
        WRONG_HASH,
        /** Manifest and APK VERSION_CODE - 1: the app downloads nothing. */
        OLDER,
        /** Manifest says VERSION_CODE + 1, the APK is VERSION_CODE - 1. */
        OLDER_APK,
        /** Package app.ixvolor.other. */
        OTHER_PACKAGE,
        /** Signed by another key. */
        OTHER_SIGNER,
    }

    /** What the manifest describes; StubServers.rule resets it to GOOD. */
    @Volatile var serve = Serve.GOOD

    /** DER of the certificate signing the good APK: set it as the installed app's signature. */
    fun signerCert(): ByteArray = signer(false).second.encoded

    private val signers = ConcurrentHashMap<Boolean, Pair<java.security.KeyPair, java.security.cert.X509Certificate>>()
    private fun signer(other: Boolean) = signers.getOrPut(other) { StubServers.selfSigned("IxVolor stub signer ${if (other) 2 else 1}") }
    private val apks = ConcurrentHashMap<String, ByteArray>()

    /** The APK served for [s], built once per package, version and signer. */
    fun apk(s: Serve): ByteArray {
        val vc = BuildConfig.VERSION_CODE + if (s == Serve.OLDER || s == Serve.OLDER_APK) -1 else 1
        val pkg = BuildConfig.APPLICATION_ID + if (s == Serve.OTHER_PACKAGE) ".other" else ""
        val other = s == Serve.OTHER_SIGNER
        return apks.getOrPut("$pkg/$vc/$other") { build(pkg, vc, other) }
    }

    fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    fun handle(r: Req): Res {
        val path = URI(BuildConfig.UPDATE_MANIFEST_URL).path
        if (r.path == path) {
            val s = serve
            val vc = BuildConfig.VERSION_CODE + if (s == Serve.OLDER) -1 else 1
            return json(JSONObject().put("versionCode", vc).put("versionName", "v$vc").put("url", "ixvolor-${s.name.lowercase()}.apk")
                .put("sha256", sha256(if (s == Serve.WRONG_HASH) apk(s) + 0 else apk(s))))
        }
        val s = Serve.values().firstOrNull { r.path == path.substringBeforeLast('/') + "/ixvolor-${it.name.lowercase()}.apk" } ?: return notFound
        return Res(200, "application/vnd.android.package-archive", apk(s))
    }

    private fun build(pkg: String, vc: Int, other: Boolean): ByteArray {
        val d = Files.createTempDirectory("ixstub-apk").toFile()
        try {
            File(d, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\" " +
                "android:versionCode=\"$vc\" android:versionName=\"v$vc\"><uses-sdk android:minSdkVersion=\"24\"/><application/></manifest>")
            val (kp, cert) = signer(other)
            val pw = "stubpass".toCharArray()
            File(d, "k.p12").outputStream().use { KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", kp.private, pw, arrayOf(cert)) }.store(it, pw) }
            run(d, "aapt", "package", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "u.apk")
            run(d, "apksigner", "sign", "--ks", "k.p12", "--ks-pass", "pass:stubpass", "--v4-signing-enabled", "false", "--out", "s.apk", "u.apk")
            return File(d, "s.apk").readBytes()
        } finally {
            d.deleteRecursively()
        }
    }

    private fun run(d: File, vararg cmd: String) {
        val p = ProcessBuilder(*cmd).directory(d).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $out" }
    }
}

/**
 * Robolectric shadow so the framework's APK signature check can read a file: it would mmap through
 * java.nio.DirectByteBuffer, which the JVM denies to the sandbox; an "incremental" file is read() instead.
 * Register with [RealSigningInfo] (robolectric.properties `shadows=` or @Config(shadows = ...)).
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ApkReadShadow {
    companion object {
        /**
         * Answers true for every descriptor, including null, while Android's IncrementalManager
         * reports true only for a file on an incremental file system. This is what sends the
         * signature check down the read() path.
         */
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor?) = true
    }
}

/** Gives SigningInfo its real code back: Robolectric's shadow answers an archive's getApkContentsSigners() with null. */
@Implements(className = "android.content.pm.SigningInfo", minSdk = 28)
class RealSigningInfo
