/*
 * Turns player observations into short diagnostic labels. classifyError maps an error code name
 * and message to a category label, and verdict gives that label priority over frame and buffer
 * state. playlistHint condenses a playlist body into codec flags without echoing the body itself.
 */
package app.ixvolor.player

import app.ixvolor.catalog.CatalogHost

/**
 * Semantische Live-Diagnose.
 *
 * Ziel: aus Beobachtungen ein klares [verdict]-Label bilden statt "nur 403".
 * Alles pure Logik (testbar ohne Android-Laufzeit).
 */
object LiveDiag {
    const val ERROR_403 = "ERROR net/format/403"
    const val SURFACE_BLACK = "demux-ok+black=Surface"

    private val CODECS_RE = Regex("""CODECS="([^"]+)"""", RegexOption.IGNORE_CASE)

    /** Referer/Origin für Catalog-Live (Origin aus [CatalogHost]). */
    fun catalogOriginHeaders(): Map<String, String> {
        val o = CatalogHost.origin()
        return mapOf(
            "Referer" to "$o/",
            "Origin" to o,
        )
    }

    fun classifyError(errorCodeName: String, message: String): String {
        val blob = "$errorCodeName $message"
        // A 403 anywhere in the name or the message beats every other class, so a message
        // containing "403" always yields ERROR_403.
        val is403 = blob.contains("403")
        // Only the code name is searched for these classes, not the message.
        val netClass = errorCodeName.contains("IO_") ||
            errorCodeName.contains("NETWORK") ||
            errorCodeName.contains("HTTP") ||
            errorCodeName.contains("TIMEOUT")
        val fmtClass = errorCodeName.contains("PARSING") ||
            errorCodeName.contains("DECODER") ||
            errorCodeName.contains("MANIFEST") ||
            errorCodeName.contains("FORMAT")
        return when {
            is403 -> ERROR_403
            // One name can match both groups, e.g. one containing both "HTTP" and "PARSING".
            netClass && fmtClass -> "ERROR net/format"
            netClass -> "ERROR net"
            fmtClass -> "ERROR format"
            else -> "ERROR $errorCodeName"
        }
    }

    fun verdict(
        state: String,
        bufferedMs: Long,
        sawFrame: Boolean,
        errorLabel: String,
    ): String {
        // The checks run in priority order. A blank label lets the player state decide, and a
        // non-READY state without a frame gives an empty string.
        if (errorLabel.isNotBlank()) return errorLabel
        if (sawFrame) return "picture"
        // READY with buffered data but no frame means the stream demuxes, yet nothing reaches the
        // screen.
        if (state == "READY" && bufferedMs > 0) return SURFACE_BLACK
        if (state == "READY") return "READY no-frame"
        return ""
    }

    /** Kurz-Hint zu Playlist-Metadaten (kein Body-Dump). */
    fun playlistHint(body: String): String {
        val hasExtm3u = body.contains("#EXTM3U")
        val codecs = CODECS_RE.findAll(body).map { it.groupValues[1] }.toList().joinToString(";")
        // These flags are case-insensitive substring checks over the whole body, so they can match
        // text outside CODECS attributes.
        val hasAvc = body.contains("avc1", true) || body.contains("avc3", true)
        val hasHevc = body.contains("hvc1", true) ||
            body.contains("hev1", true) ||
            body.contains("HEVC", true)
        val hasAac = body.contains("mp4a", true)
        // AC3 / E-AC3: CODECS="ac-3", "ec-3" oder Token ac3
        val hasAc3 = body.contains("ac-3", true) ||
            body.contains("ec-3", true) ||
            Regex("""(?i)(^|[,\s"])ac3([,\s"]|$)""").containsMatchIn(body)
        return buildString {
            append(if (hasExtm3u) "#EXTM3U=yes" else "#EXTM3U=no")
            if (hasAvc) append(" AVC")
            if (hasHevc) append(" HEVC")
            if (hasAac) append(" AAC")
            if (hasAc3) append(" AC3")
            // Codec values are joined with ";" and cut to 80 characters.
            if (codecs.isNotBlank()) append(" CODECS=").append(codecs.take(80))
        }
    }
}
