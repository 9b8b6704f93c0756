/*
 * Runs the two server steps of email sign-in. requestCode posts an email address, and verifyCode
 * posts the address together with the code. Both go through post, which builds a JSON POST on the
 * base URL and turns the response body into an AuthJson.Reply. The call uses execute, so it blocks
 * the thread that calls it.
 */
package app.ixvolor.license

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** HTTP for `/api/auth/email/request` and `/api/auth/email/verify`. */
class EmailAuthClient(
    private val base: String,
    private val client: OkHttpClient,
    private val userAgent: String,
) {
    fun requestCode(email: String): AuthJson.Reply {
        val body = JSONObject().put("email", email)
        return post("/api/auth/email/request", body)
    }

    fun verifyCode(email: String, code: String): AuthJson.Reply {
        val body = JSONObject().put("email", email).put("code", code)
        return post("/api/auth/email/verify", body)
    }

    private fun post(path: String, body: JSONObject): AuthJson.Reply {
        // trimEnd('/') keeps a base URL that ends in a slash from doubling the slash before the
        // path.
        val url = base.trimEnd('/') + path
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", userAgent)
            .post(body.toString().toRequestBody(JSON))
            .build()
        // use closes the response even if reading or parsing throws; network failures from execute
        // are not caught here.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val parsed = AuthJson.parse(text)
            // The status code becomes the error only when the parsed reply is neither ok nor
            // carrying its own error. For example, a 500 with an empty body gives "HTTP 500",
            // while a 401 whose body names an error keeps that message.
            return if (parsed.ok || parsed.error != null ||
                response.isSuccessful
            ) {
                parsed
            } else {
                parsed.copy(error = "HTTP ${response.code}")
            }
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
