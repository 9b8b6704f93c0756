/*
 * Decides whether the app may be played by combining a local trial clock, flags kept in private
 * SharedPreferences and replies from a licence server. refresh pulls the server profile and usage,
 * resolves blocks and entitlement through LicenseLock, and writes the outcome to the same
 * preferences that isPlayAllowed, profileAction and the trial helpers read back. Email sign-in
 * stores a bearer token that attachSession adds to requests built here and that is also handed to
 * SessionClient. Parsing the profile updates volatile checkout fields such as websiteUrl,
 * setupFeeLabel and the checkout flags, which openCheckout and UI getters read afterwards. Network
 * calls block, so the suspend entry points run them on Dispatchers.IO.
 */
package app.ixvolor.license

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.net.toUri
import app.ixvolor.BuildConfig
import java.security.Security
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject

class LicenseManager(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Every licence flag, token and trial anchor lives in this one preferences file, and the
     * cookie jar is given the same instance.
     */
    private val prefs = appContext.getSharedPreferences("banana.license", Context.MODE_PRIVATE)
    private val cookies = PrefCookieJar(prefs)
    /**
     * One client is shared by the direct calls, the email client and the session client, so all of
     * them use the same cookie jar and timeouts.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    private val emailAuth = EmailAuthClient(BASE_URL, client, USER_AGENT)
    /**
     * The device id and session header are passed as lambdas, so each use reads the current id and
     * token rather than values frozen at construction.
     */
    val session = SessionClient(
        base = BASE_URL,
        client = client,
        userAgent = USER_AGENT,
        deviceId = { deviceId() },
        attachSession = { builder -> attachSession(builder) },
    )

    /**
     * Registers BouncyCastle only when it is missing, so creating several managers adds the
     * provider once per process.
     */
    init {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(BouncyCastleProvider())
        }
        val prefs = prefs
        // The first-launch time is stamped only while it is still 0, so the trial window stays
        // anchored to the first construction on this install.
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0L) == 0L) {
            prefs.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply()
        }
    }

    fun isPlayAllowed(): Boolean {
        val premium = prefs.getBoolean(KEY_PREMIUM, false)
        val trialExhausted = prefs.getBoolean(KEY_TRIAL_EXHAUSTED, false)
        val allowed = LicenseLock.isPlayAllowed(
            premium = premium,
            exhausted = trialExhausted,
            trialRemainingMs = trialRemainingMs(),
        )
        // A denied non-premium check writes the lock, so later reads get zero remaining from the
        // stored anchor whatever the first-launch time is.
        if (!allowed && !premium) {
            persistLocked()
        }
        return allowed
    }

    fun persistLocked() {
        val p = prefs
        // Returns early for premium users. It also returns when the trial is already exhausted
        // with exactly 0 remaining, so repeated checks do not rewrite checkedAt.
        if (p.getBoolean(KEY_PREMIUM, false)) return
        if (p.getBoolean(KEY_TRIAL_EXHAUSTED, false) &&
            p.getLong(KEY_TRIAL_REMAINING_MS, -1L) == 0L
        ) {
            return
        }
        // commit writes synchronously, so the lock is on disk before the caller continues.
        p.edit()
            .putBoolean(KEY_TRIAL_EXHAUSTED, true)
            .putLong(KEY_TRIAL_REMAINING_MS, 0L)
            .putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            .commit()
    }

    fun persistPlayRemainingMs(remainingMs: Long) {
        val p = prefs
        if (p.getBoolean(KEY_PREMIUM, false)) return
        // Negative values clamp to 0 and go through persistLocked, the same as an explicit zero.
        val clamped = remainingMs.coerceAtLeast(0L)

        if (clamped <= 0L) {
            persistLocked()
            return
        }

        // A trial already marked exhausted cannot be reopened by a positive remaining time.
        if (p.getBoolean(KEY_TRIAL_EXHAUSTED, false)) {
            persistLocked()
            return
        }

        // Stores the new anchor with its timestamp, which trialRemainingMs counts down from.
        p.edit()
            .putLong(KEY_TRIAL_REMAINING_MS, clamped)
            .putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            .apply()
    }

    fun clearBlock() {
        // Resets only the in-memory block; the next refresh recomputes it from the server.
        lastBlock = LicenseBlock.NONE
    }

    fun isLocked(): Boolean = !isPlayAllowed()

    fun isPremium(): Boolean = prefs.getBoolean(KEY_PREMIUM, false)

    /**
     * isLocked calls isPlayAllowed, so this check can also persist the lock.
     */
    fun shouldShowTrialNag(): Boolean = !isPremium() && isLocked()

    fun isSignedIn(): Boolean = prefs.getBoolean(KEY_SIGNED_IN, false)

    fun trialRemainingMs(): Long = trialRemainingMs(System.currentTimeMillis())

    // Uses the stored remaining time when one was saved, otherwise the trial window since first launch.
    internal fun trialRemainingMs(now: Long): Long {
        val p = prefs
        val anchored = p.getLong(KEY_TRIAL_REMAINING_MS, -1L)
        if (anchored >= 0L) {
            // A missing checkedAt defaults to now, so an anchor without a timestamp counts no
            // elapsed time.
            val saved = p.getLong(KEY_CHECKED_AT, now)
            // For example, an anchor of 300000 ms saved 60000 ms ago gives 240000 ms.
            return (anchored - (now - saved)).coerceAtLeast(0L)
        }
        val launched = p.getLong(KEY_FIRST_LAUNCH, now)
        // TRIAL_SECONDS of 600 gives a 600000 ms window; a launch 120000 ms ago leaves 480000 ms.
        val end = launched + TimeUnit.SECONDS.toMillis(TRIAL_SECONDS)
        return (end - now).coerceAtLeast(0L)
    }

    /**
     * Order matters. Premium wins first. Signed-in and anonymous users who are locked both get
     * CHOOSE_PLAN. Only anonymous users who may still play get SIGN_IN. Each isPlayAllowed call
     * here may persist the lock.
     */
    fun profileAction(): ProfileAction = when {
        isPremium() -> ProfileAction.PREMIUM
        isSignedIn() && !isPlayAllowed() -> ProfileAction.CHOOSE_PLAN
        isSignedIn() -> ProfileAction.ACCOUNT
        !isPlayAllowed() -> ProfileAction.CHOOSE_PLAN
        else -> ProfileAction.SIGN_IN
    }

    suspend fun refresh(): Unit = withContext(Dispatchers.IO) {
        val me = getMe()
        val usage = postUsage()
        // When both calls fail, the API is marked down, other stored flags are left alone, and the
        // trial is locked only if the local clock has already run out.
        if (me == null && usage == null) {
            prefs.edit().putBoolean(KEY_API_DOWN, true).apply()
            if (trialRemainingMs() <= 0L) {
                prefs.edit().putBoolean(KEY_TRIAL_EXHAUSTED, true).commit()
            }
            return@withContext
        }
        prefs.edit().putBoolean(KEY_API_DOWN, false).apply()

        // Only the two known reasons map to a block. A null reply or any other reason yields NONE.
        lastBlock = when (me?.blockReason) {
            "device_limit" -> LicenseBlock.DEVICE_LIMIT
            "session_taken" -> LicenseBlock.SESSION_TAKEN
            else -> LicenseBlock.NONE
        }

        // Either reply can grant entitlement, but any block cancels it.
        val entitled = ((me?.entitled == true) || (usage?.entitled == true)) && lastBlock == LicenseBlock.NONE
        // Usage is preferred over the profile, and -1 means not reported, so it is skipped; usage
        // -1 with profile 120 gives 120, and both -1 gives null.
        val serverRemaining = listOfNotNull(usage?.remainingSeconds, me?.remainingSeconds)
            .firstOrNull { it >= 0 }
        // Falls back to the stored session when the server does not report a signed-in user.
        val isSignedInResp = me != null && me.signedIn ||
            (prefs.getBoolean(KEY_SIGNED_IN, false) &&
                prefs.getString(KEY_TOKEN, "").isNullOrBlank().not())
        // The referral from the profile is used when present, otherwise it is fetched; it is
        // cleared when the user is not signed in.
        referral = if (isSignedInResp) me?.referral ?: fetchReferral() else null

        val exhaustedBefore = prefs.getBoolean(KEY_TRIAL_EXHAUSTED, false)
        val localRemaining = trialRemainingMs()
        val outcome = LicenseLock.applyRemoteRemaining(
            entitled,
            exhaustedBefore,
            serverRemaining,
            localRemaining,
        )
        prefs.edit().apply {
            putBoolean(KEY_PREMIUM, outcome.premium)
            putBoolean(KEY_TRIAL_EXHAUSTED, outcome.exhausted)
            putBoolean(KEY_SIGNED_IN, isSignedInResp || (me == null || !me.signedIn).not())
            putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            // The trial anchor is replaced only when LicenseLock returns a remaining time;
            // otherwise the stored one stays.
            outcome.remainingMs?.let { putLong(KEY_TRIAL_REMAINING_MS, it) }
        }.also { if (outcome.exhausted) it.commit() else it.apply() }
    }

    /**
     * Asks the licence server for the trial. Returns the absolute wall-clock expiry that its
     * remaining time gives, or null when it reports none or can't be reached. [force] is the
     * caller's watchdog tick; every call asks the server.
     */
    suspend fun refreshTrialFromServer(force: Boolean): Long? = withContext(Dispatchers.IO) {
        // Nothing is written to preferences here, unlike in refresh, so the caller owns the
        // returned expiry.
        val remaining = postUsage()?.remainingSeconds ?: return@withContext null
        if (remaining < 0) null else System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(remaining.toLong())
    }

    suspend fun recordPlay() {
        // The play event's reply is ignored; the following refresh re-reads both endpoints, so the
        // stored state reflects the server after the event.
        withContext(Dispatchers.IO) { postUsage(event = "play") }
        refresh()
    }

    suspend fun requestEmailCode(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        val trimmed = email.trim()
        if (!trimmed.contains('@') || trimmed.length < 5) {
            return@withContext Result.failure(IllegalArgumentException("E-Mail ungültig"))
        }
        // The address is saved before the request, so lastEmail can prefill it even when sending
        // fails.
        prefs.edit().putString(KEY_EMAIL, trimmed).apply()
        try {
            val reply = emailAuth.requestCode(trimmed)
            // error throws IllegalStateException, which the catch below turns into a failed Result
            // carrying the server message or the fallback text.
            Result.success(if (reply.ok) Unit else error(reply.error ?: "Code konnte nicht gesendet werden."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun confirmEmailCode(email: String, code: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val trimmed = email.trim()
            val codeTrimmed = code.trim()
            if (codeTrimmed.isEmpty()) {
                return@withContext Result.failure(IllegalArgumentException(
                    "Bitte Code eingeben.",
                ))
            }
            try {
                val reply = emailAuth.verifyCode(trimmed, codeTrimmed)
                // A rejected code throws here and becomes a failure, so neither the token nor the
                // signed-in flag is stored.
                if (!reply.ok) {
                    error(reply.error ?: "Code ungültig oder abgelaufen.")
                }
                // A blank token leaves any previously stored token in place.
                if (!reply.token.isNullOrBlank()) {
                    prefs.edit().putString(KEY_TOKEN, reply.token).apply()
                }
                prefs.edit().putBoolean(KEY_SIGNED_IN, true).putString(KEY_EMAIL, trimmed).apply()
                // Refreshing before returning means entitlement and sign-in state already reflect
                // the account when the caller sees success.
                refresh()
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    fun lastEmail(): String = prefs.getString(KEY_EMAIL, "") ?: ""

    /**
     * Clears the cookies, token, email, referral and premium flag. Trial flags and anchors are
     * kept, so signing out does not reset the trial.
     */
    fun signOut() {
        cookies.clear()
        referral = null
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EMAIL)
            .putBoolean(KEY_SIGNED_IN, false)
            .putBoolean(KEY_PREMIUM, false)
            .apply()
    }

    fun hasReferral(): Boolean =
        isSignedIn() && referral?.let { ReferralJson.isPin(it.code) } == true

    /**
     * True when the given code is a pin or the last parsed profile waived the setup fee.
     */
    fun setupWaived(raw: String): Boolean =
        ReferralJson.isPin(raw) || lastSetupWaived

    fun grantsFreeMonth(raw: String): Boolean = false

    fun displayCheckoutHint(): String? = lastCheckoutHint

    suspend fun openCheckout(plan: String, ref: String?): Result<String> =
        withContext(Dispatchers.IO) {
            // runCatching turns any throw, such as no activity able to view the URL, into a failed
            // Result.
            runCatching {
                val waived = setupWaived(ref.orEmpty())
                // The base is the last https website URL from the server, or the API base. For
                // example, plan "yearly" with a pin ref yields
                // ?checkout=yearly&ref=...&setupFee=0.
                val openedUrl = websiteUrl.toUri().buildUpon().apply {
                    appendQueryParameter("checkout", plan)
                    if (!ref.isNullOrBlank()) appendQueryParameter("ref", ref)
                    if (waived) appendQueryParameter("setupFee", "0")
                }.build().toString()
                // NEW_TASK is needed because the activity is started from the application context.
                val view = Intent(
                    Intent.ACTION_VIEW,
                    openedUrl.toUri(),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                appContext.startActivity(view)
                openedUrl
            }
        }

    /**
     * Falls back to "unknown" when ANDROID_ID is null. The result is sent as a query value, a
     * header and a body field.
     */
    private fun deviceId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"

    private fun getMe(): RemoteMe? {
        val base = BASE_URL.trimEnd()
        val did = deviceId()
        val request = Request.Builder()
            .url("$base/api/me?deviceId=$did")
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .header("X-Device-Id", did)
            .apply { attachSession(this) }
            .get()
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A blank body yields null whatever the status code.
                if (body.isBlank()) return null
                // Limit responses may carry a plain error body instead of a full profile.
                when (response.code) {
                    // 403 and 409 are first tried as a full profile and then as a bare limit body;
                    // any other non-2xx status gives null.
                    403, 409 -> parseMe(body) ?: parseLimitBody(body, response.code)
                    else -> if (!response.isSuccessful) null else parseMe(body)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds a blocked, non-entitled profile from a limit reply; without a reason in the JSON, 403
     * means device_limit and any other code session_taken.
     */
    private fun parseLimitBody(body: String, code: Int): RemoteMe? = try {
        val json = JSONObject(body)
        val reason = MeJson.blockReason(json)
            ?: if (code == 403) "device_limit" else "session_taken"
        val trial = json.optJSONObject("trial")
        RemoteMe(
            entitled = false,
            signedIn = json.optJSONObject("user") != null || prefs.getBoolean(KEY_SIGNED_IN, false),
            remainingSeconds = trial?.optInt("remaining", -1) ?: -1,
            referral = null,
            blockReason = reason,
        )
    } catch (_: Exception) {
        // An unparsable body still yields a blocked profile, keeping the stored sign-in state.
        RemoteMe(
            entitled = false,
            signedIn = prefs.getBoolean(KEY_SIGNED_IN, false),
            remainingSeconds = -1,
            referral = null,
            blockReason = if (code == 403) "device_limit" else "session_taken",
        )
    }

    private fun postUsage(event: String? = null): RemoteUsage? {
        val base = BASE_URL.trimEnd()
        val payload = JSONObject()
            .put("deviceId", deviceId())
            .put("appId", "app.ixvolor")
            .put("platform", "android")
            .put("version", "2.1.0")
        // The event field is added only when non-blank, so refresh sends a plain usage report and
        // recordPlay adds "play".
        if (!event.isNullOrBlank()) payload.put("event", event)
        val request = Request.Builder()
            .url("$base/api/usage")
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .apply { attachSession(this) }
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Non-2xx or blank replies and any parse error give null, which refresh counts as
                // the server being unreachable.
                if (!response.isSuccessful || body.isBlank()) return null
                val json = JSONObject(body)
                val trial = json.optJSONObject("trial")
                val entitled = json.optBoolean("entitled", false) || MeJson.isEntitled(json)
                RemoteUsage(
                    entitled = entitled,
                    remainingSeconds = trial?.optInt("remaining", -1) ?: -1,
                )
            }
        } catch (_: Exception) {
            Log.d(TAG, "usage unreachable")
            null
        }
    }

    private fun parseMe(body: String): RemoteMe? {
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return null
        }
        // optBoolean defaults to true, so a body is rejected only when it says "ok": false and
        // carries none of the other profile objects or a block reason.
        val looksLikeMe = json.optBoolean("ok", true) ||
            json.optJSONObject("entitlement") != null ||
            json.optJSONObject("limits") != null ||
            json.optJSONObject("session") != null ||
            json.optJSONObject("user") != null ||
            MeJson.blockReason(json) != null
        if (!looksLikeMe) return null

        val config = json.optJSONObject("config")
        val remotePrices = json.optJSONObject("prices") ?: config?.optJSONObject("prices")
        if (remotePrices != null) { monthlyLabel = ""
                        yearlyLabel = "" }
        (config?.optString("websiteUrl")).let { site ->
            if (!site.isNullOrBlank() && site.startsWith("https://")) websiteUrl = site
        }
        accountUrl = websiteUrl
        // The first non-negative fee of three sources wins; 1999 cents formats as "19,99 €" and 5
        // as "0,05 €".
        val feeCents = listOf(
            json.optInt("setupFeeCents", -1),
            config?.optInt("setupFeeCents", -1) ?: -1,
            config?.optJSONObject("setupFee")?.optInt("cents", -1) ?: -1,
        ).firstOrNull { it >= 0 }
        if (feeCents != null) {
            setupFeeLabel = java.lang.String.format(
                java.util.Locale.GERMANY,
                "%d,%02d €",
                feeCents / 100,
                feeCents % 100,
            )
        } else {
            // Without a cent amount, a non-blank label from config replaces the current one;
            // otherwise the old label stays.
            val feeJson = config?.optJSONObject("setupFee")
            val fee = feeJson?.optString("label")
            if (!fee.isNullOrBlank()) setupFeeLabel = fee
        }
        val assigned = MeJson.parse(json)
        lastCheckoutHint = assigned.checkoutHint
        lastFreeMonth = assigned.freeMonth
        lastSetupWaived = assigned.setupWaived
        // The top-level entry is applied after the config one and may override it.
        config?.optJSONObject("checkoutAvailable")?.let { configOffer ->
            checkoutMonthly = false
            checkoutYearly = configOffer.optBoolean("yearly", checkoutYearly)
        }
        val offer = json.optJSONObject("checkoutAvailable")
        if (offer != null) {
            checkoutMonthly = false
            checkoutYearly = offer.optBoolean("yearly", checkoutYearly)
        }
        val user = json.optJSONObject("user")
        val trial = json.optJSONObject("trial")
        val claims = json.optString("payload")
        val signature = json.optString("signature")
        // When a signature and payload are both present, a failed check discards the whole
        // profile, so refresh treats it as missing.
        if (signature.isNotBlank()) {
            if (claims.isNotBlank() && !verify(claims, signature)) return null
        }
        val entitled = MeJson.isEntitled(json)
        val yearlyOffer = ReferralJson.parse(json.optJSONObject("referral"), websiteUrl)
        var blockReason = MeJson.blockReason(json)
        val sessionJson = json.optJSONObject("session")
        val limitsJson = json.optJSONObject("limits")
        // The session's active device is preferred over the limits one. If it differs from this
        // device and the server gave no reason, the profile is blocked as session_taken.
        val activeDevice = sessionJson?.optString("activeDeviceId")?.takeIf { it.isNotBlank() }
            ?: limitsJson?.optString("activeDeviceId")?.takeIf { it.isNotBlank() }
        if (blockReason == null && activeDevice != null && activeDevice != deviceId()) {
            blockReason = "session_taken"
        }
        return RemoteMe(entitled, user != null, trial?.optInt("remaining", -1) ?: -1,
            yearlyOffer, blockReason)
    }

    /**
     * The built-in key is decoded and reduced to its raw 32 bytes. Any decoding or key error
     * returns false rather than throwing.
     */
    private fun verify(claims: String, signatureB64: String): Boolean {
        return try {
            val keyBytes = Base64.decode(BuildConfig.LICENSE_PUBLIC_KEY, Base64.DEFAULT)
            val raw = extractEd25519(keyBytes)
            val signature = Base64.decode(signatureB64, Base64.DEFAULT)
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(raw, 0))
            val data = claims.toByteArray(Charsets.UTF_8)
            verifier.update(data, 0, data.size)
            verifier.verifySignature(signature)
        } catch (_: Exception) {
            false
        }
    }

    private fun fetchReferral(): Referral? {
        val base = BASE_URL.trimEnd()
        val request = Request.Builder()
            .url("$base/api/referral")
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .apply { attachSession(this) }
            .get()
            .build()
        return try {
            // A non-2xx status or any exception gives null, so refresh then stores no referral.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                ReferralJson.parseBody(response.body?.string().orEmpty(), websiteUrl)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Flags are only ever set to true here, and the hint is replaced only when sanitizing returns
     * non-null; nothing is cleared.
     */
    private fun applyAssignFlags(setupWaived: Boolean, freeMonth: Boolean, hint: String) {
        if (setupWaived) lastSetupWaived = true
        if (freeMonth) lastFreeMonth = true
        val clean = MeJson.sanitizeHint(hint)
        if (clean != null) lastCheckoutHint = clean
    }

    private fun attachSession(builder: Request.Builder) {
        val token = prefs.getString(KEY_TOKEN, "") ?: ""
        // No Authorization header is sent while the token is missing or blank.
        if (token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
    }

    @Volatile
    var referral: Referral? = null
        private set

    @Volatile
    var lastBlock: LicenseBlock = LicenseBlock.NONE
        private set

    @Volatile
    var lastCheckoutHint: String? = null
        private set

    @Volatile
    var lastFreeMonth: Boolean = false
        private set

    @Volatile
    var lastSetupWaived: Boolean = false
        private set

    @Volatile var monthlyLabel: String = ""
        private set

    @Volatile var yearlyLabel: String = ""
        private set

    @Volatile var accountUrl: String = BASE_URL.trimEnd()
        private set

    @Volatile var websiteUrl: String = BASE_URL.trimEnd()
        private set

    @Volatile var setupFeeLabel: String = ""
        private set

    @Volatile var checkoutMonthly = false
        private set

    /**
     * Defaults to true until a checkoutAvailable entry in a parsed profile overrides it.
     */
    @Volatile var checkoutYearly = true
        private set

    /**
     * remainingSeconds uses -1 for not reported, and a null blockReason means no block.
     */
    private data class RemoteMe(
        val entitled: Boolean,
        val signedIn: Boolean,
        val remainingSeconds: Int,
        val referral: Referral?,
        val blockReason: String?,
    )

    /**
     * remainingSeconds is -1 when the reply has no trial object.
     */
    private data class RemoteUsage(
        val entitled: Boolean,
        val remainingSeconds: Int,
    )

    companion object {
        private const val TAG = "BananaLicense"

        private const val BASE_URL = BuildConfig.LICENSE_API_BASE

        private const val TRIAL_SECONDS = 600L

        internal const val USER_AGENT = "IxvoLor/2.1.0"

        /**
         * A 32-byte input is returned as is, and a longer one keeps its last 32 bytes (44 bytes
         * give bytes 12 to 43). A shorter one fails require, which verify turns into false.
         */
        fun extractEd25519(spki: ByteArray): ByteArray {
            if (spki.size == 32) return spki
            require(spki.size >= 32) { "key" }
            return spki.copyOfRange(spki.size - 32, spki.size)
        }
        /**
         * These strings are the stored preference names, so renaming one orphans the value already
         * saved on existing installs.
         */
        private const val KEY_PREMIUM = "premium"
        private const val KEY_TOKEN = "sessionToken"
        private const val KEY_EMAIL = "email"
        private const val KEY_SIGNED_IN = "signedIn"
        private const val KEY_FIRST_LAUNCH = "firstLaunch"
        private const val KEY_TRIAL_REMAINING_MS = "trialRemainingMs"
        private const val KEY_CHECKED_AT = "checkedAt"
        private const val KEY_TRIAL_EXHAUSTED = "trialExhausted"
        private const val KEY_API_DOWN = "apiDown"
        }
}
