package app.ixvolor.license

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a checkout URL in a Custom Tab.
 */
object CheckoutTabs {

  /** Launches [url] (an https URL) in a Custom Tab, falling back to a plain ACTION_VIEW
   * intent. Non-https URLs are ignored. */
  fun open(activity: Activity, url: String) {
    // This check drops non-https input before any parsing or launch.
    if (!url.startsWith("https://")) return
    val uri = Uri.parse(url)
    try {
      // If no Custom Tab handler can launch the URL, the catch falls back to a plain view intent.
      CustomTabsIntent.Builder().build().launchUrl(activity, uri)
    } catch (_: Exception) {
      try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
      } catch (_: Exception) {
        // No handler for ACTION_VIEW either — nothing more to do.
      }
    }
  }
}
