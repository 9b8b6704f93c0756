/*
 * Hosts the catalogue screen on a television and routes the remote's key-down events to
 * CatalogController before the framework sees them. Each key tries the controller's handlers in a
 * fixed order, and the first one that claims the key consumes it. Unclaimed keys fall through to
 * the normal dispatch, so the WebView handles its own navigation. The activity also forwards
 * lifecycle events to the controller and to the app updater.
 */
package app.ixvolor.catalog

import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.ixvolor.R
import app.ixvolor.update.AppUpdater

/**
 * Hosts the embedded catalogue on a television; the remote's keys go to the controller's TV
 * entry points.
 */
class TvCatalogActivity : AppCompatActivity() {

    private lateinit var catalog: CatalogController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_catalog)

        // The controller is bound before the back callback and the key routing are set up, because
        // both call into it.
        catalog = CatalogController(this).also { it.bind() }

        // Runs the updater's start-up check for this host.
        AppUpdater.checkOnStart(this)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // At the root the controller opens the overlay first; a second back leaves.
                if (!catalog.onBackPressed()) finish()
            }
        })
        catalog.requestInitialFocus()
    }

    /**
     * Only ACTION_DOWN is offered to the controller; key-up events, and downs it declines, go to
     * the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && onRemoteKey(event.keyCode)) return true
        return super.dispatchKeyEvent(event)
    }

    /** True when the controller took the key. */
    private fun onRemoteKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MENU -> catalog.onTvMenuKey()
        KeyEvent.KEYCODE_DPAD_UP -> catalog.onTvDpadUp()
        // Onboarding gets first claim on Down, and short-circuiting means onTvDpadDown runs only
        // when onboarding declines.
        KeyEvent.KEYCODE_DPAD_DOWN -> catalog.onOnboardingDpadDown() || catalog.onTvDpadDown()
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> catalog.onTvDpadHorizontal()
        // OK is offered in order to onboarding, then to the open overlay's focused control, then
        // to the web page.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
            catalog.onOnboardingOk() || catalog.onTvChromeOk() || offerCatalogOk()
        else -> false
    }

    /** OK on a site page with the overlay closed: the controller activates the focused element. */
    private fun offerCatalogOk(): Boolean {
        val url = findViewById<WebView>(R.id.catalogWeb).url.orEmpty()
        // Declines when the overlay is open, when no page is loaded, or when CatalogHost.isCat
        // holds for the URL, leaving those cases to default key handling.
        if (catalog.tvChromeIsOpen() || url.isBlank() || CatalogHost.isCat(url)) return false
        catalog.offerCatalogOk()
        return true
    }

    override fun onResume() {
        super.onResume()
        // On return, the controller resumes first and then gets the return-from-live hook, which
        // can act on the flag LivePlayerActivity sets when leaving.
        catalog.onHostResume()
        catalog.onReturnedFromLive()
        AppUpdater.onIdleHostResumed(this)
    }

    override fun onPause() {
        // The updater is told about the pause before the activity finishes pausing.
        AppUpdater.onIdleHostPaused(this)
        super.onPause()
    }

    override fun onDestroy() {
        // The controller is torn down before the activity's own destroy.
        catalog.destroy()
        super.onDestroy()
    }
}
