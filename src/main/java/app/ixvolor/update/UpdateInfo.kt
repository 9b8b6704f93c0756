/*
 * Holds one manifest entry: version code and name, APK URL, and expected SHA-256.
 */
package app.ixvolor.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
)
