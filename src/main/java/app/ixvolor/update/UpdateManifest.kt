package app.ixvolor.update

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import org.json.JSONObject

/**
 * Update logic: manifest parsing + validation, URL & SHA-256 checks,
 * version compare, signing-cert matching.
 */
object UpdateManifest {

    /** Hosts a manifest/apk URL must come from (or a subdomain of one of them). */
    val ALLOWED_HOSTS = listOf("updates.example", "legacy-updates.example")

    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /**
     * Parse + validate a manifest JSON body. Returns the sanitized [UpdateInfo] (url resolved
     * against [manifestUrl]) or null if the manifest is malformed or not trustworthy (missing/
     * invalid fields, or any URL not on our host). Never throws. Single-host convenience.
     */
    fun parse(text: String?, manifestUrl: String, allowedHost: String): UpdateInfo? =
        parse(text, manifestUrl, listOf(allowedHost))

    /**
     * Parse + validate a manifest JSON body. Returns the sanitized [UpdateInfo] (url resolved
     * against [manifestUrl]) or null if the manifest is malformed or not trustworthy (missing/
     * invalid fields, or any URL not on an [allowedHosts] host). Never throws.
     */
    fun parse(text: String?, manifestUrl: String, allowedHosts: Collection<String>): UpdateInfo? {
        if (text.isNullOrBlank()) return null
        val o = try {
            // A malformed body or a non-object top level is turned into null here, which keeps
            // parse from throwing.
            JSONObject(text.trim())
        } catch (e: Exception) {
            return null
        }

        val vc = when (val raw = o.opt("versionCode")) {
            is Number -> raw.toLong()
            is String -> raw.trim().toLongOrNull() ?: return null
            else -> return null
        }
        // Only 1..Int.MAX_VALUE passes, so the toInt() below cannot overflow, and a zero or
        // negative versionCode rejects the whole manifest.
        if (vc !in 1..Int.MAX_VALUE.toLong()) return null

        val name = o.optString("versionName", "").trim()
        val sha256 = normalizeSha256(o.optString("sha256", "")) ?: return null
        val rawUrl = o.optString("url", "").trim()
        val resolved = resolveUrl(manifestUrl, rawUrl) ?: return null
        // The check runs on the resolved URL, so a relative ref takes the manifest's host and an
        // absolute ref must pass on its own.
        if (!isAllowedUrl(resolved, allowedHosts)) return null

        return UpdateInfo(vc.toInt(), name, resolved, sha256)
    }

    /** Bare lowercase 64-hex hash, or null if not a 32-byte SHA-256. Accepts an optional
     *  `sha256:` prefix (case-insensitive) and colon separators. */
    fun normalizeSha256(raw: String?): String? {
        // Lowercasing runs before removePrefix so that an upper-case "SHA256:" prefix is also
        // stripped, e.g. "SHA256:AB:CD…" becomes "abcd…".
        val t = (raw ?: "").trim().lowercase(Locale.ROOT)
            .removePrefix("sha256:").replace(":", "")
        return if (HEX64.matches(t)) t else null
    }

    /** Resolve a possibly-relative [ref] against the [base] manifest URL; null if unresolvable. */
    fun resolveUrl(base: String, ref: String): String? {
        if (ref.isBlank()) return null
        return try {
            URI(base).resolve(ref).toString()
        } catch (e: Exception) {
            null
        }
    }

    /** Only https on our own domain (or one of its subdomains) may be downloaded from. Single-host
     *  convenience wrapper. */
    fun isAllowedUrl(url: String, allowedHost: String): Boolean =
        isAllowedUrl(url, listOf(allowedHost))

    /** Only https on one of the [allowedHosts] (our own domain(s) or a subdomain) may be
     *  downloaded from. */
    fun isAllowedUrl(url: String, allowedHosts: Collection<String>): Boolean {
        val u = try { URI(url) } catch (e: Exception) { return false }
        if (!"https".equals(u.scheme, ignoreCase = true)) return false
        // A URI with no parsed host is rejected rather than treated as matching.
        val host = u.host?.lowercase(Locale.ROOT) ?: return false
        // "" must NOT match every host (endsWith("." + "") is true for all) — fail closed.
        return allowedHosts.any { h ->
            val allowed = h.trim().lowercase(Locale.ROOT)
            // The leading dot keeps "evilupdates.example" from matching "updates.example", while
            // "cdn.updates.example" still matches.
            allowed.isNotEmpty() && (host == allowed || host.endsWith(".$allowed"))
        }
    }

    /** Lowercase hex SHA-256 of a stream (caller closes the stream). Streams in chunks;
     *  does NOT close [input]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(input: InputStream): String {
        val d = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(1 shl 16)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            d.update(buf, 0, n)
        }
        return toHex(d.digest())
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(file: File): String = FileInputStream(file).use { sha256Hex(it) }

    @Throws(NoSuchAlgorithmException::class)
    fun sha256Hex(bytes: ByteArray): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** Constant-time comparison of two hashes (normalized first). False if either is invalid. */
    fun hashMatches(expected: String?, actual: String?): Boolean {
        val exp = normalizeSha256(expected) ?: return false
        val act = normalizeSha256(actual) ?: return false
        // Both sides are normalized to 64 lowercase hex chars first, so equal hashes in different
        // notations compare equal.
        return MessageDigest.isEqual(exp.toByteArray(), act.toByteArray())
    }

    /** True iff the two non-empty cert-fingerprint sets are identical (any overlap is NOT enough). */
    fun certsMatch(installed: Set<String>, candidate: Set<String>): Boolean =
        installed.isNotEmpty() && installed == candidate

    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking undoes Byte's sign, e.g. -1 becomes 255 and prints as "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    /** True iff an available remote version is strictly newer than what's installed. */
    fun isNewer(remoteVersionCode: Int, installedVersionCode: Long): Boolean =
        remoteVersionCode > installedVersionCode
}
