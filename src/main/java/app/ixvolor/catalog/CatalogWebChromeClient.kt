package app.ixvolor.catalog

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Refuses every request from the catalogue to open a new window. */
class CatalogWebChromeClient : WebChromeClient() {
    /**
     * Returning true without ever sending resultMsg means no new window is created.
     */
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean = true // never open pop-ups
}
