/*
 * Reads license-server account JSON into a few answers. parse, parseBody and applyAssign build
 * Flags, isEntitled decides paid or trial access, and blockReason picks a device or session block
 * code. Every lookup goes through the null-tolerant stringAt and boolAt helpers, so a missing
 * object or key, or a JSON null, reads as absent or false instead of throwing. Each reader checks
 * fixed places in a fixed order.
 */
package app.ixvolor.license

import java.util.Locale
import org.json.JSONObject

/**
 * Reads license flags, entitlement and block reasons from account JSON.
 */
object MeJson {

    data class Flags(
        val checkoutHint: String?,
        val freeMonth: Boolean,
        val setupWaived: Boolean,
    )

    fun parse(obj: JSONObject): Flags {
        /**
         * config may be null; the helper extensions accept a null receiver.
         */
        val config = obj.optJSONObject("config")
        /**
         * The top-level hint wins over the config hint, and each boolean is true if either level
         * says so; e.g. freeMonth false at the top but "1" in config gives true.
         */
        return Flags(
            checkoutHint = sanitizeHint(
                firstNonBlank(
                    obj.stringAt("checkoutHint"),
                    config.stringAt("checkoutHint"),
                ),
            ),
            freeMonth =
                obj.boolAt("freeMonth") || config.boolAt("freeMonth"),
            setupWaived =
                obj.boolAt("setupWaived") || config.boolAt("setupWaived"),
        )
    }

    /** Returns null if [text] is not JSON or its wrapper flag is false. */
    fun parseBody(text: String): Flags? {
        val obj =
            try {
                JSONObject(text)
            } catch (_: Exception) {
                // Malformed text yields null instead of an exception.
                return null
            }
        // A missing ok counts as true, so only an explicit false rejects the body.
        if (!obj.optBoolean("ok", true)) return null
        return parse(obj)
    }

    // Hints mentioning Stripe-Trial are dropped; known promo phrases are stripped from the rest.
    fun sanitizeHint(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        // Null or blank input gives null, so callers never receive an empty hint.
        if (trimmed.isEmpty()) return null
        val lower = trimmed.lowercase()
        if (lower.contains("stripe-trial") || lower.contains("stripe trial")) return null
        var cleaned =
            trimmed
                .replace(Regex(""), "")
                .replace(Regex("""(?i)(·\s*)?1\s*free month[^.·]*"""), "")
                .replace(Regex("""(?i)nach der ersten Zahlung"""), "")
                .replace(Regex("""(?i)after the first payment"""), "")
                .replace(Regex(""), "")
                .trim(*charArrayOf())
                .trim()
        // If the replacements leave nothing, the result is null rather than "".
        return cleaned.ifEmpty { null }
    }

    /**
     * Strict paid / trial check. Tolerates snake_case and nested subscription / entitlement blobs.
     * An explicit `entitlement.entitled` wins; otherwise a false `usageAllowed` means not entitled,
     * and explicit flags, plan, or subscription activity decide.
     */
    fun isEntitled(obj: JSONObject): Boolean {
        val entitlement = obj.optJSONObject("entitlement")
        // A non-null entitlement.entitled decides alone, even against usageAllowed, flags or plan.
        if (entitlement != null && entitlement.has("entitled") && !entitlement.isNull("entitled")) {
            return entitlement.boolAt("entitled")
        }
        if (obj.has("usageAllowed") && !obj.isNull("usageAllowed")) {
            // A false usageAllowed vetoes every later positive check; true or absent just falls
            // through.
            if (!obj.boolAt("usageAllowed")) return false
        }
        if (obj.flag("entitled", "premium", "isPremium", "is_premium", "hasPremium")) return true
        val user = obj.optJSONObject("user")
        if (user.flag("entitled", "premium", "isPremium", "is_premium", "hasPremium")) return true
        // e.g. plan "Premium Yearly" or "paid" counts as paid, "free" does not.
        if (planLooksPaid(obj.stringAt("plan")) || planLooksPaid(user.stringAt("plan"))) return true
        // The top-level subscription is preferred; user.subscription is read only when it is
        // absent.
        val subscription = obj.optJSONObject("subscription") ?: user?.optJSONObject("subscription")
        if (subActive(subscription)) return true
        if (subActive(obj.optJSONObject("license"))) return true
        if (subActive(entitlement)) return true
        return false
    }

    /**
     * Returns `"device_limit"` or `"session_taken"` when the JSON body signals a block, else null.
     */
    fun blockReason(obj: JSONObject): String? {
        // Candidates are checked in this order and the first recognised value wins; e.g. code "ok"
        // is skipped, then entitlement.status "DEVICE_LIMIT_REACHED" lowercases to contain
        // device_limit and returns "device_limit".
        for (raw in listOf(
            obj.stringAt("code"),
            obj.stringAt("status"),
            obj.stringAt("error"),
            obj.stringAt("blockReason"),
            obj.optJSONObject("entitlement").stringAt("blockReason"),
            obj.optJSONObject("entitlement").stringAt("status"),
            obj.optJSONObject("entitlement").stringAt("code"),
            obj.optJSONObject("entitlement").stringAt("error"),
            obj.optJSONObject("limits").stringAt("blockReason"),
            obj.optJSONObject("limits").stringAt("code"),
            obj.optJSONObject("session").stringAt("blockReason"),
            obj.optJSONObject("session").stringAt("code"),
        ).filterNotNull()) {
            val t = raw.lowercase()
            when {
                t == "device_limit" || t.contains("device_limit") -> return "device_limit"
                // concurrent_limit is reported as the same session_taken result.
                t == "session_taken" || t == "concurrent_limit" -> return "session_taken"
                t.contains("session_taken") || t.contains("concurrent_limit") -> return "session_taken"
                else -> continue
            }
        }
        val activeDevice =
            obj.optJSONObject("session").stringAt("activeDeviceId")
                ?: obj.optJSONObject("limits").stringAt("activeDeviceId")
        // The first of limits, session and entitlement that has the key decides; if none has it,
        // usage counts as allowed.
        val usageAllowed =
            when {
                obj.optJSONObject("limits")?.has("usageAllowed") == true ->
                    obj.optJSONObject("limits").boolAt("usageAllowed")
                obj.optJSONObject("session")?.has("usageAllowed") == true ->
                    obj.optJSONObject("session").boolAt("usageAllowed")
                obj.optJSONObject("entitlement")?.has("usageAllowed") == true ->
                    obj.optJSONObject("entitlement").boolAt("usageAllowed")
                else -> true
            }
        // Disallowed usage without an active device id gives null, not a block.
        if (!usageAllowed && !activeDevice.isNullOrBlank()) return "session_taken"
        return null
    }

    private fun subActive(obj: JSONObject?): Boolean {
        if (obj == null) return false
        if (obj.flag("active", "premium", "valid", "entitled", "isPremium")) return true
        if (obj.has("") && obj.boolAt("")) return true
        // optString returns "" for a missing status, which matches none of the listed values;
        // "trialing" counts as active.
        val status = obj.optString("status").lowercase()
        return status in listOf("active", "premium", "paid", "valid", "complete", "trialing")
    }

    private fun planLooksPaid(plan: String?): Boolean {
        // Matching is by substring, so "monthly_trial" also counts as paid.
        val p = plan?.lowercase().orEmpty()
        if (p.isBlank()) return false
        return p.contains("premium") || p.contains("yearly") || p.contains("annual") ||
            p.contains("monthly") || p == "paid"
    }

    private fun JSONObject?.flag(vararg keys: String): Boolean {
        val obj = this ?: return false
        // True when any one key is truthy.
        return keys.any { obj.boolAt(it) }
    }

    /**
     * Reads only the top level, with no config fallback, unlike parse.
     */
    fun applyAssign(obj: JSONObject): Flags =
        Flags(
            checkoutHint = sanitizeHint(obj.stringAt("checkoutHint")),
            freeMonth = obj.boolAt("freeMonth"),
            setupWaived = obj.boolAt("setupWaived"),
        )

    private fun JSONObject?.stringAt(key: String): String? =
        if (this == null || !has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun firstNonBlank(vararg values: String?): String? = values.firstNotNullOfOrNull { it?.takeIf(String::isNotBlank) }

    private fun JSONObject?.boolAt(key: String): Boolean {
        val obj = this ?: return false
        if (!obj.has(key) || obj.isNull(key)) return false
        // Non-zero numbers are truthy after toInt truncation, so 0.5 reads false. Among strings,
        // only "true" in any case or "1" is truthy, so "yes" reads false.
        return when (val raw = obj.opt(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw.equals("true", ignoreCase = true) || raw == "1"
            else -> false
        }
    }
}
