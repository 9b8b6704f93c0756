package app.ixvolor.player

import app.ixvolor.license.LicenseManager
import app.ixvolor.license.PlayGate

private suspend fun PlayerActivity.tickTrialWatchdog(license: LicenseManager, periodic: Boolean) {
    try {
        license.refresh()
    } catch (_: Exception) {
        // Refresh failures fall back to the locally known trial state.
    }
    runOnUiThread {
        // The in-flight flag is cleared before the finishing check so a later tick is not blocked.
        trialWatchInFlight = false
        trialLastRefreshAtMs = System.currentTimeMillis()
        if (isFinishing || isDestroyed) return@runOnUiThread
        // While the play clock runs, its remaining time takes precedence over the license value.
        val remaining = if (playTrialClock.isActive()) playTrialClock.remainingMs() else license.trialRemainingMs()
        if (remaining <= 0L) license.persistLocked()
        val interrupted = PlayGate.interruptForTrial(this) { interruptPlaybackForTrial() }
        if (interrupted) {
            stopTrialWatchdog()
            return@runOnUiThread
        }
        // A periodic tick just re-arms; other calls first drop any pending tick so two chains
        // never run.
        if (periodic) handler.postDelayed(trialWatchdog, 15_000L)
        else {
            handler.removeCallbacks(trialWatchdog)
            handler.postDelayed(trialWatchdog, 15_000L)
        }
    }
}
