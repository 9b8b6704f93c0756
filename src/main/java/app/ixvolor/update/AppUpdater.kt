/*
 * Checks an update manifest at most once per process, fetches a newer APK into the cache, verifies
 * it and then offers to install it. checkOnStart runs check on a background coroutine, and check
 * parses the manifest and reuses or downloads the file. It verifies the hash, package name,
 * version code and signer digests, stores readyInfo and readyFile, and then posts tryPrompt to the
 * main thread. Activities report resume and pause so tryPrompt can show the install-permission
 * notice or start the installer. awaitingPermission carries state across a trip to system
 * settings, and promptDone ends all prompting.
 */
package app.ixvolor.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import app.ixvolor.BuildConfig
import app.ixvolor.R
import app.ixvolor.license.NoticeDialog
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdater {

    private const val TAG = "BananaUpdate"

    private const val DIR = "updates"

    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * 300 MiB, which is 314,572,800 bytes; both the advertised Content-Length and the bytes
     * actually copied are held to it.
     */
    private const val MAX_APK_BYTES = 300L * 1024 * 1024

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; the IO dispatcher suits
     * check's blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val main = Handler(Looper.getMainLooper())

    private val http: OkHttpClient by lazy {
        // With followSslRedirects(false), redirects that switch between http and https are not
        // followed; download also requires the final URL to be https.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .followRedirects(true)
            .followSslRedirects(false)
            .build()
    }

    /**
     * It is set before launching and never reset, so later calls return at once.
     */
    @Volatile private var checkStarted = false

    @Volatile private var readyInfo: UpdateInfo? = null

    @Volatile private var readyFile: File? = null

    /**
     * Once true, tryPrompt does nothing more; it is set when the installer is launched, when
     * settings cannot be opened, or when permission is still missing on return.
     */
    @Volatile private var promptDone = false

    @Volatile private var permissionHintShown = false

    /**
     * True only while the user was sent to settings; the next onIdleHostResumed consumes it.
     */
    @Volatile private var awaitingPermission = false

    /**
     * Held weakly so that a paused or destroyed activity is not kept alive.
     */
    private var idleHost: WeakReference<Activity>? = null

    fun checkOnStart(context: Context) {
        if (checkStarted) return
        checkStarted = true
        // The application context is used so the coroutine holds no activity.
        val app = context.applicationContext
        scope.launch {
            try {
                check(app)
            } catch (t: Throwable) {
                // Any failure, including network errors, ends the check with only the exception
                // class logged.
                Log.i(TAG, "update check skipped: ${t.javaClass.simpleName}")
            }
        }
    }

    fun onIdleHostResumed(activity: Activity) {
        idleHost = WeakReference(activity)
        // On return from settings, permission is checked again; if it is still denied, prompting
        // stops instead of showing the notice twice.
        if (awaitingPermission) {
            awaitingPermission = false
            if (canInstall(activity)) launchInstaller(activity) else promptDone = true
            return
        }
        tryPrompt()
    }

    fun onIdleHostPaused(activity: Activity) {
        // It clears only when the same instance pauses, so a new activity that resumed first is
        // not dropped.
        if (idleHost?.get() === activity) idleHost = null
    }

    internal fun check(context: Context) {
        val dir = File(context.cacheDir, DIR).also { it.mkdirs() }
        val current = installedVersionCode(context)
        // The manifest URL's host plus ALLOWED_HOSTS, with blanks (such as an empty host from an
        // unparsable URL) and duplicates removed, goes to parse.
        val baseHost = Uri.parse(BuildConfig.UPDATE_MANIFEST_URL).host.orEmpty()
        val allowed = (listOf(baseHost) + UpdateManifest.ALLOWED_HOSTS)
            .filter { it.isNotBlank() }
            .distinct()

        // A blocking call; a non-2xx response yields null, which parse receives.
        val json = http.newCall(
            Request.Builder()
                .url(BuildConfig.UPDATE_MANIFEST_URL)
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "IxvoLor/2.1.0 (Android)")
                .build(),
        ).execute().use { if (it.isSuccessful) it.body?.string() else null }

        val info = UpdateManifest.parse(json, BuildConfig.UPDATE_MANIFEST_URL, allowed)
        // When there is no newer version, the whole directory is cleared.
        if (info == null || !UpdateManifest.isNewer(info.versionCode, current)) {
            cleanup(dir, keep = null)
            return
        }

        // The name is keyed by version code, so versionCode 210 gives IxvoLor-210.apk; cleanup
        // then deletes every other file, including stale .part files.
        val target = File(dir, "IxvoLor-${info.versionCode}.apk")
        cleanup(dir, keep = target)
        // A file already present is reused only if it still verifies; otherwise it is downloaded
        // again and verified again.
        if (!(target.isFile && verify(context, target, info, current))) {
            target.delete()
            if (!download(info, dir, target)) return
            if (!verify(context, target, info, current)) {
                target.delete()
                return
            }
        }

        // readyFile is set last because tryPrompt keys on it.
        readyInfo = info
        readyFile = target
        main.post { tryPrompt() }
    }

    private fun download(info: UpdateInfo, dir: File, target: File): Boolean {
        // Downloading into a .part file and renaming it means the target name only ever holds a
        // complete copy.
        val part = File(dir, "${target.name}.part")
        part.delete()
        val ok = try {
            http.newCall(Request.Builder().url(info.url).build()).execute().use { resp ->
                val body = resp.body
                // An unknown length (-1) passes this check; copyLimited enforces the cap while
                // reading.
                if (resp.isSuccessful && resp.request.url.isHttps && body != null &&
                    body.contentLength() <= MAX_APK_BYTES
                ) {
                    copyLimited(body.byteStream(), part)
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
        // A failed rename counts as a failed download.
        if (ok && part.renameTo(target)) return true
        part.delete()
        return false
    }

    // Copies the stream into the file, giving up once more than MAX_APK_BYTES have been read.
    private fun copyLimited(input: InputStream, part: File): Boolean {
        input.use { stream ->
            FileOutputStream(part).use { out ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    total += n
                    // The check comes before writing, so no chunk that crosses the limit reaches
                    // the file; download then deletes the partial file.
                    if (total > MAX_APK_BYTES) return false
                    out.write(buf, 0, n)
                }
                // An empty body counts as failure.
                return total > 0
            }
        }
    }

    private fun verify(
        context: Context,
        file: File,
        info: UpdateInfo,
        installedCode: Long,
    ): Boolean {
        // Reads the whole file to hash it before any package parsing.
        if (!UpdateManifest.hashMatches(info.sha256, UpdateManifest.sha256Hex(file))) {
            Log.i(TAG, "update rejected: sha256")
            return false
        }
        val archive = archiveInfo(context.packageManager, file) ?: return false
        if (archive.packageName != context.packageName) return false
        val code = PackageInfoCompat.getLongVersionCode(archive)
        // The archive must carry exactly the manifest's code and be newer; with manifest 210,
        // archive 210 and installed 200 it passes, but with installed 210 it fails.
        if (code != info.versionCode.toLong() || code <= installedCode) return false
        if (!UpdateManifest.certsMatch(certDigests(installedInfo(context)), certDigests(archive))) {
            Log.i(TAG, "update rejected: signer")
            return false
        }
        return true
    }

    private fun tryPrompt() {
        if (promptDone) return
        val file = readyFile ?: return
        val host = idleHost?.get() ?: return
        if (host.isFinishing || host.isDestroyed) return
        if (!file.isFile) return
        // On Android O and later without install permission, the notice is shown at most once and
        // its button opens settings.
        if (!canInstall(host)) {
            if (permissionHintShown) return
            permissionHintShown = true
            NoticeDialog.show(
                host,
                host.getString(R.string.update_permission_title),
                host.getString(R.string.update_permission_body, readyInfo?.versionName.orEmpty()),
                host.getString(R.string.update_open_settings),
            ) {
                // It is true only if some settings screen actually opened.
                awaitingPermission = openUnknownSourcesSettings(host)
                if (!awaitingPermission) promptDone = true
            }
            return
        }
        launchInstaller(host)
    }

    private fun launchInstaller(activity: Activity) {
        // Set first so a failed launch is not retried.
        promptDone = true
        val file = readyFile ?: return
        if (!file.isFile) return
        runCatching {
            // The authority is packageName + ".updates" and must match a FileProvider declared for
            // the app.
            val uri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".updates",
                file,
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }.onFailure { t ->
            Log.i(TAG, "installer not available: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Before O there is no per-app install permission to check.
     */
    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    private fun openUnknownSourcesSettings(activity: Activity): Boolean {
        // Ordered from the app-specific screen to general settings; the first that starts wins.
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                add(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName),
                    ),
                )
            }
            add(Intent(Settings.ACTION_SECURITY_SETTINGS))
            add(Intent(Settings.ACTION_SETTINGS))
        }
        for (intent in candidates) {
            try {
                activity.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        return false
    }

    private fun cleanup(dir: File, keep: File?) {
        // listFiles returns null if the directory is missing; keep is compared by path.
        dir.listFiles()?.forEach { if (it != keep) it.delete() }
    }

    private fun installedInfo(context: Context): PackageInfo {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        }
    }

    private fun installedVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )

    private fun archiveInfo(pm: PackageManager, file: File): PackageInfo? {
        val path = file.absolutePath
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
            // Falls back to the legacy signature flag when signingInfo is absent.
            if (info?.signingInfo != null) return info
        }
        @Suppress("DEPRECATION")
        return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)
    }

    private fun certDigests(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val signingInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
        // Without signing info, fall back to the legacy signature list.
        @Suppress("DEPRECATION")
        val sigs = (if (signingInfo != null) signingInfo.apkContentsSigners else info.signatures)
            ?: return emptySet()
        // Each signer certificate is hashed with SHA-256 and hex-encoded into a set, so order and
        // duplicates do not matter.
        return sigs.map { sig ->
            val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            UpdateManifest.toHex(digest)
        }.toSet()
    }
}
