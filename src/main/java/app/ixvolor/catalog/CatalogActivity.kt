/*
 * Hosts the catalogue screen: onCreate creates and binds a CatalogController, then routes back
 * presses to it, finishing the activity only when the controller does not consume them. Resume,
 * pause and destroy forward lifecycle events to the controller and to AppUpdater.
 */
package app.ixvolor.catalog

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.ixvolor.R
import app.ixvolor.update.AppUpdater

/**
 * Hosts the embedded catalogue.
 */
class CatalogActivity : AppCompatActivity() {

    private lateinit var catalog: CatalogController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        PhoneSafeArea.install(this)

        // The controller must be assigned here, before the back callback or onResume reads it,
        // because reading a lateinit field first throws.
        catalog = CatalogController(this).also { it.bind() }

        AppUpdater.checkOnStart(this)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!catalog.onBackPressed()) finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        catalog.onHostResume()
        catalog.onReturnedFromLive()
        AppUpdater.onIdleHostResumed(this)
    }

    /** Tells the updater the host left the foreground. */
    override fun onPause() {
        AppUpdater.onIdleHostPaused(this)
        super.onPause()
    }

    override fun onDestroy() {
        catalog.destroy()
        super.onDestroy()
    }
}
