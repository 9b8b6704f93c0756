/*
 * Parses an auth reply. Non-JSON text becomes a failed Reply whose error is that text, or a fixed
 * message when the text is blank.
 */
package app.ixvolor.license

import org.json.JSONObject

object AuthJson {

  data class Reply(val ok: Boolean, val error: String?, val token: String?)

  fun parse(text: String): Reply {
    val obj = try {
      JSONObject(text)
    } catch (_: Exception) {
      return Reply(false, text.ifBlank { "Antwort ungültig" }, null)
    }
    val token = listOf("token", "accessToken", "session", "sessionToken")
      .map { obj.optString(it) }
      .firstOrNull { it.isNotBlank() }
    val error = obj.optString("error").takeIf { it.isNotBlank() }
    /**
     * Without an explicit ok, success means a token and no error. A successful reply never carries
     * an error.
     */
    val ok = obj.optBoolean("ok", error == null && token != null)
    return Reply(ok, if (ok) null else error, token)
  }
}
