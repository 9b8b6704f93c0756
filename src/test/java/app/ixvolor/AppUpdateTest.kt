/*
 * Runs the self-update flow end to end against the StubServers update endpoint. The stubs pick the
 * served APK through UpdateStub.serve. hostTrustsTheStubSigner gives the installed package
 * UpdateStub's good signer, and staleApk seeds an old APK in the update folder. Each test checks
 * the cache folder, the started intents and the dialogs to see whether an update was accepted or
 * rejected.
 */
package app.ixvolor

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import app.ixvolor.catalog.CatalogActivity
import app.ixvolor.stubs.StubServers
import app.ixvolor.stubs.UpdateStub
import app.ixvolor.stubs.UpdateStub.Serve
import app.ixvolor.update.AppUpdater
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The updater is process-wide and checks once per process, so each case is its own class (own JVM).

/** Self-update: the start's update check ends, on the catalogue's resume, in the installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    @get:Rule val stubs = StubServers.rule

    @Test
    fun startingTheAppPromptsTheInstallerForTheVerifiedApk() {
        val app = hostTrustsTheStubSigner()
        // With installs from this app allowed, no permission notice appears, so the flow runs
        // straight to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val stale = staleApk(app.cacheDir)
        // The launcher activity starts another activity, and that one's first started intent must
        // be the installer.
        val install = AppHost.nextIntent(AppHost.next(AppHost.launch()))
        // The served version is one above this build; a version code of 210, for example, gives
        // IxvoLor-211.apk.
        val name = "IxvoLor-${BuildConfig.VERSION_CODE + 1}.apk"
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Uri.parse("content://app.ixvolor.updates/updates/$name"), install.data)
        // The installer needs a read grant on the content URI to open the file.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The stale IxvoLor-1.apk is gone, and the new APK is the only file in the folder.
        assertEquals(listOf(name), stale.parentFile!!.list()!!.toList())
        // The saved file is byte for byte the good APK the stub served.
        assertArrayEquals(UpdateStub.apk(Serve.GOOD), File(stale.parentFile, name).readBytes())
    }
}

/** Self-update where installing from this app is not allowed: the notice, its settings, then the installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateNoticeTest {

    @get:Rule val stubs = StubServers.rule

    @Test
    fun permissionNoticeOpensTheSettingsAndTheGrantLeadsToTheInstaller() {
        val app = hostTrustsTheStubSigner()
        // Install permission is never set here, so the update reaches the permission notice
        // instead of the installer.
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java).setup()
        AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val notice = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.update_permission_title), notice.findViewById<TextView>(R.id.noticeTitle).text.toString())
        // Confirming the notice opens this app's page of the unknown-sources setting.
        notice.findViewById<TextView>(R.id.noticeOk).performClick()
        val settings = shadowOf(catalog.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming, as when returning from settings, lets the updater go on to the
        // installer now that installs are allowed.
        catalog.pause().resume()
        val install = shadowOf(catalog.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("app.ixvolor.updates", install.data?.authority)
    }
}

/** Self-update's rejects: a wrong hash, an older version, another package or signer is never prompted. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateRejectTest {

    @get:Rule val stubs = StubServers.rule

    @Test
    fun rejectedUpdatesLeaveNoApkAndPromptNothing() {
        val app = hostTrustsTheStubSigner()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // An older version, through the catalogue's own start check: nothing downloaded, the cache emptied.
        UpdateStub.serve = Serve.OLDER
        val stale = staleApk(app.cacheDir)
        val catalog = AppHost.start(Intent(app, CatalogActivity::class.java))
        // The stale APK disappearing shows that the cache was emptied.
        AppHost.idleUntil { !stale.exists() }
        // Each other reject in a cache folder of its own: Robolectric keeps an APK parsed by its path.
        val rejects = listOf(Serve.WRONG_HASH, Serve.OLDER_APK, Serve.OTHER_PACKAGE, Serve.OTHER_SIGNER)
        for (serve in rejects) {
            UpdateStub.serve = serve
            val cache = File(app.cacheDir, serve.name)
            val left = staleApk(cache).parentFile!!
            // The wrapped context redirects the update folder to this reject's own cache
            // directory.
            AppUpdater.check(object : ContextWrapper(app) { override fun getCacheDir() = cache })
            // The reject's name is the assertion message, so a failure shows which reject left a
            // file behind.
            assertEquals(serve.name, emptyList<String>(), left.list()!!.toList())
        }
        AppHost.idle(1_000)
        // After the looper runs, no rejected update has started an installer or shown a dialog.
        assertNull(shadowOf(catalog).nextStartedActivity)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        val downloads = StubServers.log().filter { it.path.endsWith(".apk") && it.status == 200 }
        // Only the four rejects downloaded an APK, so OLDER was refused before any download. Names
        // follow the enum, so WRONG_HASH maps to ixvolor-wrong_hash.apk.
        assertEquals(rejects.map { "ixvolor-${it.name.lowercase()}.apk" }, downloads.map { it.path.substringAfterLast('/') })
    }
}

/** The host's part: the installed app carries the stand-in's good signer, as a release build would. */
private fun hostTrustsTheStubSigner() = RuntimeEnvironment.getApplication().also {
    // The package info is edited in place, so the updater sees this signature as the installed
    // app's signer.
    shadowOf(it.packageManager).getInternalMutablePackageInfo(it.packageName).signatures =
        arrayOf(Signature(UpdateStub.signerCert()))
}

/** A leftover APK of an earlier version in [cache]'s update folder. */
private fun staleApk(cache: File) = File(cache, "updates/IxvoLor-1.apk").apply { parentFile!!.mkdirs(); writeText("old") }
