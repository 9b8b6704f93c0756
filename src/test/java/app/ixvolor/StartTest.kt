/*
 * Launches the app from its launcher activity and checks which catalogue the splash hands over to,
 * the phone one or the TV one, with onboarding showing on a first start. The phone start also
 * checks that the splash asked for the licence and started the update check.
 */
package app.ixvolor

import android.view.View
import app.ixvolor.catalog.CatalogActivity
import app.ixvolor.catalog.TvCatalogActivity
import app.ixvolor.splash.SplashActivity
import app.ixvolor.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule val stubs = StubServers.rule

    @Test
    fun phoneStartOpensCatalogueWithOnboarding() {
        val splash = AppHost.launch()
        assertTrue(splash is SplashActivity)
        val catalog = AppHost.next(splash)
        assertTrue(catalog is CatalogActivity)
        assertTrue(splash.isFinishing)
        // The splash refreshed the licence and started the update check.
        assertTrue(StubServers.log().any { it.path.startsWith("/api/me") })
        // The update check may arrive after the catalogue opens, so the test waits for it in the
        // log.
        AppHost.idleUntil { StubServers.log().any { it.path == "/downloads/apk-latest.json" } }
        assertEquals(View.VISIBLE, catalog.findViewById<View>(R.id.onboardingRoot).visibility)
    }

    @Test
    fun televisionStartOpensTvCatalogue() {
        // Switched before launch, since the splash chooses its catalogue when it starts.
        AppHost.useTelevision()
        val splash = AppHost.launch()
        val catalog = AppHost.next(splash)
        assertTrue(catalog is TvCatalogActivity)
        assertEquals(View.VISIBLE, catalog.findViewById<View>(R.id.onboardingRoot).visibility)
    }
}
