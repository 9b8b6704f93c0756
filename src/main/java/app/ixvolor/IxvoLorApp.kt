package app.ixvolor

import android.app.Application
import app.ixvolor.license.LicenseManager
import app.ixvolor.resolve.MediaUrlClient

/**
 * Application object. Owns the app-wide singletons:
 *
 * - [license] — the single [LicenseManager] instance.
 * - [media] — the shared [MediaUrlClient].
 */
class IxvoLorApp : Application() {
    lateinit var license: LicenseManager
        private set
    lateinit var media: MediaUrlClient
        private set

    override fun onCreate() {
        super.onCreate()
        // Both singletons are built here, so neither lateinit property may be read before
        // Application.onCreate has run.
        license = LicenseManager(this)
        media = MediaUrlClient()
    }
}
