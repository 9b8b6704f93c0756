/*
 * Routes a WebView's navigations and resource loads to the constructor callbacks. Main-frame
 * navigations to direct streams, or to URLs that onIntercept claims, are cancelled. Main-frame
 * live-channel requests get a blank black page while onLivePage is posted. HLS requests pass only
 * while CatalogHost.isCat accepts mainUrl; otherwise they get an empty 400 and are reported
 * through onHls. mainUrl is written from page and history events and read in
 * shouldInterceptRequest, which WebView calls off the UI thread, so the field is volatile and
 * callbacks from there are posted to the view.
 */
package app.ixvolor.catalog

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * WebViewClient für die Katalogseite.
 */
class CatalogWebClient(
    private val onPageStarted: (String?) -> Unit,
    private val onPageReady: (String?) -> Unit,
    private val onPageError: (String) -> Unit,
    private val onIntercept: (String) -> Boolean,
    private val onHls: (String) -> Unit,
    private val onLivePage: (String) -> Unit = {}
) : WebViewClient() {

    /** Zuletzt bekannte URL des Hauptframes. */
    @Volatile
    private var mainUrl: String = ""

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A request with no URL is cancelled without reaching onIntercept.
        return handle(request.url?.toString() ?: return true)
    }

    // Older WebView versions call this overload; it gets the same handling.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handle(url)

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url?.toString().orEmpty()
        // The live check runs before the HLS check, so a main-frame channel URL such as
        // "/watch?live=5" is always replaced by the blank page.
        if (request.isForMainFrame && HosterPolicy.isLiveChannelOpen(url)) {
            view.post { onLivePage(url) }
            // Returning a response stops the WebView from fetching the real document.
            return blankLivePage()
        }
        if (HosterPolicy.isHls(url)) {
            // Auf Katalogseiten HLS durchlassen, sonst abbrechen und melden.
            if (CatalogHost.isCat(mainUrl)) return super.shouldInterceptRequest(view, request)
            view.post { onHls(url) }
            // The empty 400 body makes the page's player fail instead of loading the stream.
            return WebResourceResponse(
                "text/plain", "utf-8", 400, "Aborted", emptyMap(),
                ByteArrayInputStream(ByteArray(0))
            )
        }
        return super.shouldInterceptRequest(view, request)
    }

    // Returning true cancels the navigation. Direct streams are always cancelled and onIntercept's
    // answer is ignored; for any other URL, onIntercept decides.
    private fun handle(url: String): Boolean {
        // Direkter Videolink: immer abfangen, unabhängig vom Rückgabewert.
        if (HosterPolicy.isDirectStream(url)) {
            onIntercept(url)
            return true
        }
        if (onIntercept(url)) return true
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Records the new page before its subresources load, so the HLS decision uses the page
        // being loaded.
        mainUrl = url.orEmpty()
        onPageStarted(url)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Alle Main-Frame-Navigationen (auch ohne neuen Ladevorgang) merken.
        if (!url.isNullOrBlank()) mainUrl = url
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // A blank URL keeps the previous mainUrl.
        if (!url.isNullOrBlank()) mainUrl = url
        onPageReady(url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Only main-frame failures are reported; failed subresources are ignored.
        if (request.isForMainFrame) onPageError(error.description?.toString().orEmpty())
    }

    companion object {
        /**
         * A black, empty document is shown in place of the channel page while onLivePage handles
         * the channel.
         */
        fun blankLivePage() = WebResourceResponse(
            "text/html",
            "utf-8",
            200,
            "OK",
            emptyMap(),
            ByteArrayInputStream(
                "<!doctype html><html><head><meta charset=\"utf-8\"><style>html,body{background:#000;margin:0}</style></head><body></body></html>"
                    .toByteArray(Charsets.UTF_8)
            )
        )
    }
}
