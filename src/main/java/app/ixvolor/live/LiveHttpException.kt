/*
 * Reports a failed post with its status code, url and truncated body.
 */
package app.ixvolor.live

class LiveHttpException(
    val code: Int,
    val url: String,
    val body: String
) : RuntimeException("HTTP $code")
