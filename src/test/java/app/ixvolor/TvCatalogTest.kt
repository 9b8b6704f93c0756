/*
 * Drives the TV catalogue screen under Robolectric at a 960x540 dp landscape size, sending
 * remote-control keys through press() the way the platform delivers them. Results are read from
 * the activity's views and focus, the WebView shadow, dialogs, toasts and the clipboard.
 * StubServers.rule wraps each test, so the stub servers are running and their log and switches are
 * reset before the @Before step calls AppHost.useTelevision(). Each test stores a start source
 * with SavedSources, or leaves it unset, then opens the activity through AppHost or directly. It
 * then asserts on what has focus, what is visible and the last URL the WebView was asked to load.
 */
package app.ixvolor

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK as BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_MENU as MENU
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.ixvolor.catalog.SavedSources
import app.ixvolor.catalog.TvCatalogActivity
import app.ixvolor.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The TV screen on a television-sized screen, driven with the remote's keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class TvCatalogTest {

    @get:Rule val stubs = StubServers.rule

    /**
     * A getter, so the application is fetched on each use, after the rule has run, and not when
     * the test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by each test when it opens the activity; every helper below reads it and throws if a
     * test never set it.
     */
    private lateinit var tv: Activity

    /**
     * Runs inside the rule's statement, so the stub network is already up when
     * AppHost.useTelevision() is called.
     */
    @Before
    fun television() = AppHost.useTelevision()

    @Test
    fun startLoadsSavedStartSource() {
        // With a start source already saved, the launch must land on the catalogue with that page
        // loaded and no onboarding shown.
        SavedSources.setStart(app, "https://start.example/films")
        tv = AppHost.next(AppHost.launch())
        assertTrue(tv is TvCatalogActivity)
        assertEquals("https://start.example/films", page())
        assertFalse(shown(R.id.onboardingRoot))
        // A finished site page gets the TV page scripts.
        val web = tv.findViewById<WebView>(R.id.catalogWeb)
        // Called by hand because Robolectric's WebView loads nothing and so never reports a
        // finished page; the test passes only if this call does not throw.
        shadowOf(web).webViewClient.onPageFinished(web, "https://start.example/films")
    }

    @Test
    fun onboardingTakesAnAddressWithDpadAndOk() {
        // The activity is started without a start source stored by this test, so the onboarding
        // form must show with the address field focused.
        tv = AppHost.start(Intent(app, TvCatalogActivity::class.java))
        val input = tv.findViewById<EditText>(R.id.onboardingInput)
        assertEquals(input, tv.window.currentFocus)
        input.setText("start.example")
        // Whether the screen handles DOWN itself or press() falls back to a focus search, Go must
        // end up focused.
        press(DOWN)
        assertEquals(R.id.onboardingGo, tv.window.currentFocus?.id)
        press(OK)
        assertFalse(shown(R.id.onboardingRoot))
        assertEquals("https://start.example", page())
        assertEquals("https://start.example", SavedSources.startUrl(app))
    }

    @Test
    fun menuAndBackToggleTheChromeAndOkActs() {
        startWith("https://start.example/films")
        press(MENU)
        assertTrue(shown(R.id.tvChrome))
        press(MENU)
        assertFalse(shown(R.id.tvChrome))
        // With the chrome hidden, BACK opens it instead of leaving and puts focus on the brand
        // button.
        press(BACK)
        assertTrue(shown(R.id.tvChrome))
        assertEquals(R.id.btnBrand, tv.window.currentFocus?.id)
        press(OK) // the brand opens the source's front page and closes the chrome
        assertEquals("https://start.example/", page())
        assertFalse(shown(R.id.tvChrome))
        // The first BACK reopens the closed chrome and the second, with the chrome open, must
        // finish the activity.
        press(BACK, BACK)
        assertTrue(tv.isFinishing)
    }

    @Test
    fun overflowMenuClosesOnBackOpensSettingsReloadsAndCopiesUrl() {
        startWith("https://start.example/films")
        press(MENU, RIGHT, RIGHT) // brand, address, more
        assertEquals(R.id.btnMore, tv.window.currentFocus?.id)
        // OK on More opens the overflow menu as a dialog, which must close on BACK.
        press(OK)
        closesOnBack(ShadowDialog.getLatestDialog())

        // Each round reopens the menu with OK, relying on focus having stayed on More, then moves
        // down to an entry: Sources is first, one DOWN reaches settings, three reach reload and
        // four reach copy URL.
        press(OK, DOWN, OK)
        val settings = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.settings_about) + " (210)",
            settings.findViewById<TextView>(R.id.settingsDialogAbout).text.toString())
        closesOnBack(settings)

        press(OK, DOWN, DOWN, DOWN, OK)
        // The WebView shadow counts reload() calls, so exactly one means the entry reloaded the
        // page once.
        assertEquals(1, shadowOf(tv.findViewById<WebView>(R.id.catalogWeb)).reloadInvocations)

        press(OK, DOWN, DOWN, DOWN, DOWN, OK)
        // The copied text is read back from the system clipboard; the !! fails the test if nothing
        // was copied.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("https://start.example/films", clip)
        assertEquals(app.getString(R.string.url_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sourcesDialogListsPicksAndSaysWhenEmpty() {
        // A saved bookmark beside the start source: the dialog must list the start source by its
        // host and the bookmark by its title.
        SavedSources.add(app, "https://films.example/top", "Films")
        startWith("https://start.example")
        press(MENU, RIGHT, RIGHT, OK, OK) // more, then Sources
        val sources = ShadowDialog.getLatestDialog()
        assertEquals(listOf("start.example", "Films"), rows(sources))
        closesOnBack(sources)

        // Reopen the menu, open Sources, move past the first row to the bookmark and pick it,
        // which must load its page and close both the dialog and the chrome.
        press(OK, OK, DOWN, OK)
        assertEquals("https://films.example/top", page())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(shown(R.id.tvChrome))

        SavedSources.bookmarks(app).forEach { SavedSources.remove(app, it) }
        // MENU is needed again because picking a source closed the chrome; with every bookmark
        // removed, the dialog must show a single bookmarks_empty row.
        press(MENU, RIGHT, RIGHT, OK, OK)
        assertEquals(listOf(app.getString(R.string.bookmarks_empty)), rows(ShadowDialog.getLatestDialog()))
    }

    /**
     * Stores the start source before the activity exists, then starts TvCatalogActivity directly
     * rather than through AppHost's launch.
     */
    private fun startWith(url: String) {
        SavedSources.setStart(app, url)
        tv = AppHost.start(Intent(app, TvCatalogActivity::class.java))
    }

    /**
     * The URL most recently passed to the WebView to load, as Robolectric's shadow recorded it.
     */
    private fun page() = shadowOf(tv.findViewById<WebView>(R.id.catalogWeb)).lastLoadedUrl

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both read as hidden, and the parents' visibility is
     * not checked.
     */
    private fun shown(id: Int) = tv.findViewById<View>(id).visibility == View.VISIBLE

    /** What the sources dialog lists under its title. */
    private fun rows(dialog: Dialog): List<String> {
        // The first child of the dialog's content frame is taken as the list. Its own first child
        // is skipped as the title, and every later child must be a TextView or the cast fails the
        // test.
        val list = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (1 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * BACK goes through press(), which sends it to the dialog's window while the dialog shows.
     */
    private fun closesOnBack(dialog: Dialog) {
        assertTrue(dialog.isShowing)
        press(BACK)
        assertFalse(dialog.isShowing)
    }

    /**
     * Remote keys as Android delivers them: down and up to the focused window (a showing dialog, else
     * the activity); an arrow nobody used moves the focus.
     */
    private fun press(vararg codes: Int) {
        for (code in codes) {
            // Robolectric's Activity.getCurrentFocus does not follow the window's focus by itself.
            shadowOf(tv).setCurrentFocus(tv.window.currentFocus)
            // Keys go to the latest dialog only while it shows. After closesOnBack, for example,
            // that dialog is dismissed, so the next OK reaches the activity's focused view.
            val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: tv.window
            val used = window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Only DOWN and RIGHT get the fallback focus move, and only when no view used the down
            // event. For example, RIGHT that nothing handles moves focus from the brand button to
            // the address button.
            val arrow = when (code) { DOWN -> View.FOCUS_DOWN; RIGHT -> View.FOCUS_RIGHT; else -> 0 }
            if (!used && arrow != 0) window.currentFocus?.focusSearch(arrow)?.requestFocus(arrow)
            // The up event is sent even when the down event was used, so views that act on key up
            // still receive it.
            window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            AppHost.idle(300) // a person's pace: the chrome places its focus within 200 ms
        }
    }
}
