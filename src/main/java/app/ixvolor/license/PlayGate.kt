package app.ixvolor.license

import android.app.Activity
import app.ixvolor.asBanana
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The entry point that gates a "play this loop" action.
//
//   1. The license is already locked → show the device-limit / session-taken
//      notice or the paywall right away, on the calling thread.
//   2. Otherwise refresh the license from the backend, re-check the block and
//      lock state, then acquire this device's session lease (signed-in or
//      premium users only).
//   3. On a usable session result → record the play and let the loop play.
//
// `onDenied` lets the call-site clear any "pending load" state the click set,
// so a denied click doesn't leave it stale.
object PlayGate {

    // After the paywall is dismissed, the while-playing enforcer doesn't
    // re-show it until this cooldown has passed. requestPlay is not gated by
    // it, and a forced enforce always shows the paywall.
    private const val PAYWALL_COOLDOWN_MS = 8_000L

    /**
     * This is a wall-clock deadline, and 0 means no cooldown yet. It follows
     * System.currentTimeMillis, so a device clock change shifts it.
     */
    @Volatile private var paywallDismissUntilMs = 0L
    fun markPaywallDismissed() {
        // E.g. dismissed at 100_000 → the cooldown lasts until 108_000.
        paywallDismissUntilMs = System.currentTimeMillis() + PAYWALL_COOLDOWN_MS
    }
    fun inPaywallCooldown(): Boolean = System.currentTimeMillis() < paywallDismissUntilMs

    fun requestPlay(
        activity: Activity,
        scope: CoroutineScope,
        onAllowed: () -> Unit,
        onDenied: (() -> Unit)? = null,
    ) {
        val app = activity.application.asBanana()
        val license = app.license

        // Known-locked already → instant notice or paywall, no backend round-trip.
        if (license.isLocked()) {
            // Device limit and session conflicts show their own info modal
            // instead of the paywall.
            when (license.lastBlock) {
                LicenseBlock.DEVICE_LIMIT -> {
                    NoticeDialog.showDeviceLimit(activity)
                    onDenied?.invoke()
                }
                LicenseBlock.SESSION_TAKEN -> {
                    NoticeDialog.showSessionTaken(activity)
                    onDenied?.invoke()
                }
                else -> {
                    // Re-affirm the locked state in the shared store.
                    license.persistLocked()
                    PaywallDialog.show(activity)
                    onDenied?.invoke()
                }
            }
            // Every locked path returns here without asking the backend.
            return
        }

        // State unknown / allowed → ask the backend. All UI work is posted to
        // the main thread.
        scope.launch {
            // Pull the current license state from the backend before reading it.
            license.refresh()
            // Limit outcomes short-circuit before anything else: info modal only,
            // no paywall, and the play is not recorded.
            val afterRefresh = license.lastBlock
            // This check uses lastBlock alone, before isPremium, so a premium license with a limit
            // block is still denied.
            if (afterRefresh == LicenseBlock.DEVICE_LIMIT || afterRefresh == LicenseBlock.SESSION_TAKEN) {
                activity.runOnUiThread {
                    // Uses the captured afterRefresh, so the modal matches the value that passed
                    // the check even if lastBlock changes meanwhile.
                    when (afterRefresh) {
                        LicenseBlock.DEVICE_LIMIT -> NoticeDialog.showDeviceLimit(activity)
                        else -> NoticeDialog.showSessionTaken(activity)
                    }
                    onDenied?.invoke()
                }
                return@launch
            }
            // A locked, non-premium license stops here with the paywall.
            if (!license.isPremium() && license.isLocked()) {
                activity.runOnUiThread {
                    license.persistLocked()
                    PaywallDialog.show(activity)
                    onDenied?.invoke()
                }
                return@launch
            }
            // Acquire/refresh this device's session lease before committing to
            // the loop. Users who are neither premium nor signed in skip the
            // lease round-trip; any failure counts as a soft fail.
            val signedIn = license.isPremium() || license.isSignedIn()
            // SOFT_FAIL is not a denial. It falls through to the playing branch below, just
            // without a lease heartbeat.
            val sessionResult = if (!signedIn) {
                SessionResult.SOFT_FAIL
            } else {
                try {
                    license.session.start()
                } catch (e: Exception) {
                    SessionResult.SOFT_FAIL
                }
            }
            activity.runOnUiThread {
                when (sessionResult) {
                    // Another device holds the account's slot: deny.
                    SessionResult.DEVICE_LIMIT -> {
                        NoticeDialog.showDeviceLimit(activity)
                        onDenied?.invoke()
                    }
                    SessionResult.SESSION_TAKEN -> {
                        NoticeDialog.showSessionTaken(activity)
                        onDenied?.invoke()
                    }
                    // Every other result plays.
                    else -> {
                        // Heartbeat the lease while this loop plays, and tell
                        // the user if the slot is later taken.
                        if (sessionResult == SessionResult.OK) {
                            // Registered before the heartbeat starts, so a loss found by any beat
                            // has a handler.
                            license.session.onLeaseLost = { result ->
                                activity.runOnUiThread {
                                    // This can fire long after onAllowed ran, so onDenied here
                                    // must cope with playback already under way. Unlike the
                                    // branches above, it runs before the notice.
                                    onDenied?.invoke()
                                    when (result) {
                                        SessionResult.DEVICE_LIMIT -> NoticeDialog.showDeviceLimit(activity)
                                        else -> NoticeDialog.showSessionTaken(activity)
                                    }
                                }
                            }
                            license.session.startHeartbeat(scope)
                        }
                        // Launched separately, so onAllowed is not held up by the play record.
                        scope.launch { license.recordPlay() }
                        onAllowed()
                    }
                }
            }
        }
    }

    // The shared while-playing enforcer.
    //
    //  1. Device limit or session taken → call onLocked and show the matching
    //     info modal; never a paywall.
    //
    //  2. Locked, non-premium license → re-persist the lock, call onLocked and
    //     show the paywall.
    //
    // [forcePaywall] = true shows the paywall even inside the post-dismissal
    // cooldown; otherwise the cooldown suppresses it.
    //
    // Returns true iff it locked.
    fun enforceWhilePlaying(activity: Activity, forcePaywall: Boolean = false, onLocked: () -> Unit): Boolean {
        val license = activity.application.asBanana().license
        // Block outcomes win over the premium check and ignore forcePaywall and the cooldown.
        // onLocked runs before the notice.
        if (license.lastBlock == LicenseBlock.DEVICE_LIMIT) {
            onLocked()
            NoticeDialog.showDeviceLimit(activity)
            return true
        }
        if (license.lastBlock == LicenseBlock.SESSION_TAKEN) {
            onLocked()
            NoticeDialog.showSessionTaken(activity)
            return true
        }
        // Only a locked, non-premium license is enforced here.
        if (license.isPremium() || !license.isLocked()) return false
        // Re-affirm the locked state into the shared store on every enforce
        // while locked.
        license.persistLocked()
        onLocked()
        // Suppress the paywall only for non-forced checks that fall inside the
        // post-dismissal cooldown.
        if (forcePaywall || !inPaywallCooldown()) PaywallDialog.show(activity)
        // Returns true even when the cooldown kept the paywall hidden.
        return true
    }

    /**
     * Same as a forced enforce: if the license is locked, the paywall shows even within the
     * cooldown.
     */
    fun interruptForTrial(activity: Activity, onLocked: () -> Unit): Boolean =
        enforceWhilePlaying(activity, forcePaywall = true, onLocked = onLocked)

    // Release this device's lease when playback stops on purpose.
    // Fire-and-forget on the given scope, so the caller never waits on it.
    fun endSession(activity: Activity, scope: CoroutineScope) {
        activity.application.asBanana().license.session.releaseAsync(scope)
    }
}
