/*
 * Runs the catalogue screen as started from an explicit intent, with StubServers answering network
 * calls. Each test seeds the start URL through open, then drives views with clicks and editor
 * actions. It then checks what the shadow WebView loaded, which activity was started, and which
 * dialog or toast appeared. Player launches are awaited through AppHost.nextIntent, and
 * server-side answers through AppHost.idleUntil.
 */
package app.ixvolor

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ixvolor.catalog.CatalogActivity
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.SavedSources
import app.ixvolor.license.BonusDialog
import app.ixvolor.player.LivePlayerActivity
import app.ixvolor.player.PlayerActivity
import app.ixvolor.stubs.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The phone catalogue screen's jobs, run from `CatalogActivity` as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class CatalogScreenTest {

    @get:Rule val stubs = StubServers.rule

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun closeDialogs() = ShadowDialog.getShownDialogs().forEach { it.dismiss() }

    @Test
    fun onboardingSavesTheTypedAddressAndLoadsItInTheLanguage() {
        val a = open()
        assertEquals(View.VISIBLE, a.view(R.id.onboardingRoot).visibility)
        // A blank address keeps onboarding open, saves nothing and leaves the WebView on
        // about:blank.
        a.findViewById<EditText>(R.id.onboardingInput).setText("   ")
        a.click(R.id.onboardingGo)
        assertEquals(View.VISIBLE, a.view(R.id.onboardingRoot).visibility)
        assertNull(SavedSources.startUrl(app))
        assertEquals("about:blank", a.web().lastLoadedUrl)

        val origin = CatalogHost.origin()
        a.enter(R.id.onboardingInput, origin.removePrefix("https://"))
        assertEquals(View.GONE, a.view(R.id.onboardingRoot).visibility)
        assertEquals(origin, SavedSources.startUrl(app))
        assertEquals(listOf(origin), SavedSources.bookmarks(app))
        // The catalogue host's own pages get lang=en and an English Accept-Language header.
        assertEquals("$origin?lang=en", a.web().lastLoadedUrl)
        assertEquals(mapOf("Accept-Language" to "en-US,en;q=0.9"), a.web().lastAdditionalHttpHeaders)
    }

    @Test
    fun addressBarLoadsPagesAndHandsStreamsToTheirPlayers() {
        val a = open("https://example.org")
        a.enter(R.id.addressInput, "example.net/films")
        assertEquals("https://example.net/films", a.web().lastLoadedUrl)
        assertTrue("https://example.net/films" in SavedSources.bookmarks(app))

        // A direct media file goes to PlayerActivity instead of the WebView.
        a.enter(R.id.addressInput, "https://cdn.example.net/film.mp4")
        a.assertStarts(PlayerActivity::class.java, "url", "https://cdn.example.net/film.mp4")
        // A catalogue watch link with live=42 opens the live player on channel 42.
        a.enter(R.id.addressInput, "${CatalogHost.origin()}/watch?live=42")
        a.assertStarts(LivePlayerActivity::class.java, "channel", "42")
        val livePage = mainFrame("${CatalogHost.origin()}/watch?live=43")
        // A watch page requested by the site itself is intercepted with a 200 response and also
        // opens the live player.
        assertEquals(200, a.web().webViewClient.shouldInterceptRequest(a.findViewById(R.id.catalogWeb), livePage)?.statusCode)
        a.assertStarts(LivePlayerActivity::class.java, "channel", "43")
        a.enter(R.id.addressInput, "streamtape.com/e/abc")
        a.assertStarts(PlayerActivity::class.java, "url", "https://streamtape.com/e/abc")
        // None of the stream addresses replaced the page loaded in the WebView.
        assertEquals("https://example.net/films", a.web().lastLoadedUrl)
    }

    @Test
    fun searchLoadsOnTheCurrentSourceAndTakesDottedQueriesAsAddresses() {
        val a = open("https://example.org/home")
        a.click(R.id.btnSearch)
        // An empty search loads nothing, so the current page stays the last one loaded.
        a.enter(R.id.addressInput, "", EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://example.org/home", a.web().lastLoadedUrl)
        a.enter(R.id.addressInput, "the matrix", EditorInfo.IME_ACTION_SEARCH)
        // Searches run on the current source's origin, and spaces become %20.
        assertEquals("https://example.org/search?q=the%20matrix", a.web().lastLoadedUrl)
        // The field keeps a URI input type while in search mode.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, a.findViewById<EditText>(R.id.addressInput).inputType)
        a.click(R.id.btnSearch)
        a.enter(R.id.addressInput, "example.net", EditorInfo.IME_ACTION_SEARCH)
        // A query containing a dot is opened as an address instead of being searched.
        assertEquals("https://example.net", a.web().lastLoadedUrl)

        val c = open(CatalogHost.origin())
        c.click(R.id.btnSearch)
        c.enter(R.id.addressInput, "tom & jerry", EditorInfo.IME_ACTION_SEARCH)
        // On the catalogue host, & is encoded as %26 and lang=en is appended.
        assertEquals("${CatalogHost.origin()}/search?q=tom%20%26%20jerry&lang=en", c.web().lastLoadedUrl)
    }

    @Test
    fun sourcesShelfListsAddsOpensAndRemovesBookmarks() {
        val a = open("https://a.example.org")
        a.click(R.id.navSources)
        // Cards show the name or, without one, the domain.
        assertEquals(listOf("a.example.org"), a.bookmarkNames())
        a.findViewById<EditText>(R.id.bookmarkName).setText("Bee")
        a.findViewById<EditText>(R.id.bookmarkInput).setText("b.example.org")
        a.click(R.id.bookmarkAdd)
        // A newly added bookmark appears first.
        assertEquals(listOf("Bee", "a.example.org"), a.bookmarkNames())

        // Opening a card closes the shelf and loads that source.
        a.bookmarkButton(0, 0).performClick()
        assertEquals(View.GONE, a.view(R.id.shelfRoot).visibility)
        assertEquals("https://b.example.org", a.web().lastLoadedUrl)

        a.click(R.id.navSources)
        // This removes the second card, a.example.org.
        a.bookmarkButton(1, 1).performClick()
        assertEquals(listOf("Bee"), a.bookmarkNames())
        // The start URL stays on the last opened source.
        assertEquals("https://b.example.org", SavedSources.startUrl(app))
    }

    @Test
    fun settingsShelfShowsVersionAndLanguageAndRunsItsActions() {
        val a = open("https://example.org")
        a.click(R.id.navSettings)
        // The version label reads as name, version name and version code in parentheses.
        assertEquals("IxvoLor 2.1.0 (210)", a.text(R.id.settingsVersion))
        assertEquals("Sprache: English", a.text(R.id.settingsLanguage))
        // Logout stays hidden while no one is signed in.
        assertEquals(View.GONE, a.view(R.id.settingsLogout).visibility)
        a.click(R.id.settingsCache)
        assertEquals("Cache geleert", ShadowToast.getTextOfLatestToast())
        // Clearing the cache shows a toast and clears the WebView cache.
        assertTrue(a.web().wasClearCacheCalled())
        a.click(R.id.settingsLegal)
        // The legal entry opens the licence API's base address.
        assertEquals(Uri.parse(BuildConfig.LICENSE_API_BASE), shadowOf(a).nextStartedActivity.data)
        a.click(R.id.shelfAction)
        paywall().dismiss()
        a.click(R.id.settingsQuit)
        // Quit finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun recommendShelfAndBonusSendSignedOutUsersToSignIn() {
        val a = open("https://example.org")
        // The bonus button is hidden for signed-out users.
        assertEquals(View.GONE, a.view(R.id.btnBonus).visibility)
        a.click(R.id.navRecommend)
        assertEquals(app.getString(R.string.recommend_body), a.text(R.id.shelfBody))
        a.click(R.id.shelfAction)
        paywall().dismiss()
        BonusDialog.show(a)
        // Without a sign-in the bonus dialog shows a toast and then the paywall.
        assertEquals("Bitte zuerst anmelden.", ShadowToast.getTextOfLatestToast())
        paywall()
    }

    @Test
    fun profileChipFollowsTheLicenceAndThePaywallChecksBeforeAsking() {
        val a = open("https://example.org")
        val chip = a.findViewById<Button>(R.id.btnProfile)
        // A fresh install shows the sign-in label in muted colour, with no status dot.
        a.assertChip("Anmelden", R.color.text_muted, null)

        // With the licence stored as locked, the chip opens the paywall.
        a.app().license.persistLocked()
        chip.performClick()
        var p = paywall()
        val status = p.findViewById<TextView>(R.id.paywallStatus)
        p.findViewById<EditText>(R.id.paywallEmail).setText("nobody")
        p.findViewById<View>(R.id.paywallRequestCode).performClick()
        AppHost.idleUntil { status.text.toString() == "E-Mail ungültig" }
        // An address without @ is rejected locally and never reaches the email endpoint.
        assertTrue(StubServers.log().none { it.path.startsWith("/api/auth/email") })
        p.findViewById<EditText>(R.id.paywallEmail).setText("kunde@example.org")
        p.findViewById<View>(R.id.paywallRequestCode).performClick()
        // A valid address is sent, and the server's refusal appears in the status text.
        AppHost.idleUntil { status.text.contains("lehnt ab") }
        assertTrue(StubServers.log().any { it.path == "/api/auth/email/request" })
        val voucher = p.findViewById<EditText>(R.id.paywallVoucher)
        val note = p.findViewById<TextView>(R.id.paywallVoucherNote)
        voucher.setText("4711")
        assertEquals(View.VISIBLE, note.visibility)
        // Voucher 4711 shows the waived set-up note, and other vouchers hide it.
        assertEquals(app.getString(R.string.paywall_setup_waived), note.text.toString())
        voucher.setText("SUMMER")
        assertEquals(View.GONE, note.visibility)
        p.findViewById<View>(R.id.paywallBuyYearly).performClick()
        // Buying while signed out only asks for a sign-in first.
        assertEquals("Bitte zuerst anmelden.", status.text.toString())
        p.findViewById<View>(R.id.paywallLater).performClick()
        AppHost.idle()
        assertFalse(p.isShowing)
        // After Later, the chip asks for a plan in gold, with the bad-status dot.
        a.assertChip("Tarif wählen", R.color.accent_gold, R.drawable.profile_dot_bad)

        chip.performClick()
        p = paywall()
        p.findViewById<View>(R.id.paywallClose).performClick()
        assertFalse(p.isShowing)
        chip.performClick()
        // The paywall's quit button finishes the catalogue activity.
        paywall().findViewById<View>(R.id.paywallQuit).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun chromeBackStepsBackInTheSiteHistory() {
        val a = open("https://example.org/a")
        val web = a.findViewById<WebView>(R.id.catalogWeb)
        // The shadow WebView's history is a then b, so Back should return to a.
        shadowOf(web).pushEntryToHistory("https://example.org/a")
        shadowOf(web).pushEntryToHistory("https://example.org/b")
        a.click(R.id.btnChromeBack)
        assertEquals("https://example.org/a", web.url)
    }

    @Test
    fun playGateStartsWithinTheTrialAndShowsThePaywallAfterIt() {
        val a = open("https://example.org")
        a.enter(R.id.addressInput, "https://streamtape.com/e/abc")
        // Within the trial the stream starts at once.
        a.assertStarts(PlayerActivity::class.java, "url", "https://streamtape.com/e/abc")

        // With no play time left, the gate shows the paywall and starts nothing.
        a.app().license.persistPlayRemainingMs(0)
        a.enter(R.id.addressInput, "https://streamtape.com/e/def")
        paywall()
        AppHost.idle(1_000)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    private fun open(start: String? = null): Activity {
        // The start URL is saved before the activity is created, so the screen opens on it.
        start?.let { SavedSources.setStart(app, it) }
        return AppHost.start(Intent(app, CatalogActivity::class.java))
    }

    /**
     * A stub main-frame GET request with no headers, for calling the WebView client directly.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * asBanana is used here to reach the app's license store.
     */
    private fun Activity.app() = application.asBanana()
    private fun Activity.web() = shadowOf(findViewById<WebView>(R.id.catalogWeb))
    private fun Activity.view(id: Int) = findViewById<View>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Sets the text and then fires the editor action, GO by default, as the keyboard's action key
     * would.
     */
    private fun Activity.enter(id: Int, text: String, action: Int = EditorInfo.IME_ACTION_GO) =
        findViewById<EditText>(id).run { setText(text); onEditorAction(action) }

    /**
     * The labels are read from the first child of each bookmark card.
     */
    private fun Activity.bookmarkNames(): List<String> {
        val list = findViewById<ViewGroup>(R.id.bookmarkList)
        return (0 until list.childCount).map {
            ((list.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString()
        }
    }

    /** Button [index] (0 open, 1 remove) of bookmark card [card]. */
    private fun Activity.bookmarkButton(card: Int, index: Int): View {
        // The card's second child holds its buttons: open at index 0 and remove at index 1.
        val row = (findViewById<ViewGroup>(R.id.bookmarkList).getChildAt(card) as ViewGroup).getChildAt(1)
        return (row as ViewGroup).getChildAt(index)
    }

    private fun Activity.assertStarts(activity: Class<*>, extra: String, value: String) {
        // This polls the looper until the activity starts something, then checks the target class
        // and the extra.
        val intent = AppHost.nextIntent(this)
        assertEquals(activity.name, intent.component?.className)
        assertEquals(value, intent.getStringExtra(extra))
    }

    private fun Activity.assertChip(label: String, color: Int, dot: Int?) {
        val chip = findViewById<Button>(R.id.btnProfile)
        assertEquals(label, chip.text.toString())
        assertEquals(ContextCompat.getColor(this, color), chip.currentTextColor)
        val dotView = view(R.id.profileDot)
        assertEquals(if (dot == null) View.GONE else View.VISIBLE, dotView.visibility)
        // The dot's drawable is compared by the resource id it was created from.
        if (dot != null) assertEquals(dot, shadowOf(dotView.background).createdFromResId)
    }

    /** The paywall on screen (fails when none shows). */
    private fun paywall(): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        // The latest dialog counts only if it is showing and has the paywall's email field.
        val shows = dialog?.isShowing == true && dialog.findViewById<View>(R.id.paywallEmail) != null
        assertTrue("paywall shows", shows)
        return dialog
    }
}
