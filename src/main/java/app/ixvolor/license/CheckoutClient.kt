/*
 * Requests a checkout link from the server. openCheckout builds a JSON body with the plan and,
 * when ReferralJson.extractRef yields one, a ref. The attachSession callback lets the caller add
 * headers before the POST. The response text and status code go to parse, which also works on raw
 * text. Reply carries setupWaived and freeMonth from MeJson.applyAssign.
 */
package app.ixvolor.license

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * POST `/api/checkout` — asks the server for a checkout URL for the requested plan,
 * optionally carrying a referral `ref`.
 */
class CheckoutClient(
  private val base: String,
  private val client: OkHttpClient,
  private val userAgent: String,
  private val attachSession: (Request.Builder) -> Unit,
) {

  data class Reply(
    val ok: Boolean,
    val url: String?,
    val error: String?,
    val setupWaived: Boolean = false,
    val freeMonth: Boolean = false,
  )

  /** Blocking — call on a background thread. [ref] may be null when there is none. */
  fun openCheckout(plan: String, ref: String?): Reply {
    val body = JSONObject().put("plan", plan).apply {
      // A null ref becomes an empty string first. No ref field is sent when extractRef returns
      // null.
      ReferralJson.extractRef(ref.orEmpty())?.let { put("ref", it) }
    }
    val request = Request.Builder()
      .url("${base.trimEnd('/')}/api/checkout")
      .header("Accept", "application/json")
      .header("User-Agent", userAgent)
      .apply { attachSession(this) }
      .post(body.toString().toRequestBody(JSON))
      .build()
    /**
     * use closes the response even if parse throws. Network failures from execute propagate to the
     * caller.
     */
    client.newCall(request).execute().use { response ->
      return parse(response.body?.string().orEmpty(), response.code)
    }
  }

  companion object {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun parse(text: String, http: Int = 200): Reply {
      val obj = try {
        JSONObject(text)
      } catch (_: Exception) {
        // Non-JSON body: the error is the raw text. Example: an empty body with status 502 gives
        // "HTTP 502".
        return Reply(false, null, text.ifBlank { "HTTP $http" })
      }
      // Only https URLs count. An ok=true reply with any other URL fails with the server's error
      // or the fixed fallback.
      val url = obj.optString("url").takeIf { it.startsWith("https://") }
      val error = obj.optString("error").takeIf { it.isNotBlank() }
      val ok = obj.optBoolean("ok", false) && url != null
      // The assign flags are read from every JSON reply, whether it succeeded or failed.
      val assign = MeJson.applyAssign(obj)
      return Reply(ok, url, if (ok) null else (error ?: "Checkout fehlgeschlagen."),
        assign.setupWaived, assign.freeMonth)
    }
  }
}
