package app.ixvolor.license

import org.json.JSONObject
import java.net.URI

/** Pure handling of the `referral` object. */
object ReferralJson {

    private val PIN = Regex("[0-9]{4,8}")
    private val SHARE = Regex("/r/([0-9]{4,8})$")

    /** True when [raw] yields a referral code. */
    fun isPin(raw: String): Boolean = extractRef(raw) != null

    /**
     * Normalize a bare pin or a pasted share link to its referral code, or `null`.
     */
    fun extractRef(raw: String): String? {
        var s = raw.trim()
        if (PIN.matches(s)) return s
        try {
            s = if (s.contains("://")) (URI(s).path ?: s).trimEnd('/') else s.trimEnd('/')
        } catch (e: Exception) {
            s = s.trimEnd('/')
        }
        return SHARE.find(s)?.groupValues?.get(1)
    }

    /**
     * Parse the `referral` object (or the given object itself). Returns `null` when there is no
     * valid referral code.
     */
    fun parse(o: JSONObject?, website: String): Referral? {
        val ref = (o?.optJSONObject("referral") ?: o) ?: return null
        val code = extractRef(ref.optString("code")) ?: return null
        val link = ref.optString("link").trim().ifBlank {
            website.trimEnd('/') + "/r/" + code
        }
        return Referral(code, link)
    }

    /** [parse] over a raw response body: text in, referral (or null) out. */
    fun parseBody(text: String, website: String): Referral? {
        val o = try {
            JSONObject(text)
        } catch (e: Exception) {
            return null
        }
        if (!o.optBoolean("ok", true)) return null
        return parse(o, website)
    }
}
