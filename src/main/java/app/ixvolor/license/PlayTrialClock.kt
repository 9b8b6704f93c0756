package app.ixvolor.license

// Pure elapsed-play clock for the trial timer. It accumulates only while
// "playing", so pauses never count: time played = Σ (pause − resume), and
// remaining decreases by the time played, down to 0.
class PlayTrialClock {

    private var baselineMs = 0L
    private var accumulatedMs = 0L
    private var playingSinceMs: Long? = null  // null when not currently playing
    private var active = false

    val isActive: Boolean get() = active

    // Starts the clock with [baselineRemainingMs] (clamped at 0) as the budget
    // and resets any previously played time.
    fun start(baselineRemainingMs: Long, now: Long = System.currentTimeMillis()) {
        baselineMs = baselineRemainingMs.coerceAtLeast(0L)
        accumulatedMs = 0L
        playingSinceMs = null
        // Set before setPlaying, which returns early while inactive. Otherwise the clock would not
        // start counting.
        active = true
        // Start already counting.
        setPlaying(true, now)
    }

    // Freezes the clock; afterwards it reports 0 remaining and 0 elapsed.
    fun stop(now: Long = System.currentTimeMillis()) {
        if (!active) return
        setPlaying(false, now)  // bank any in-flight slice
        active = false
    }

    // Marks playback as running or paused; ignored while the clock is inactive.
    fun setPlaying(playing: Boolean, now: Long = System.currentTimeMillis()) {
        if (!active) return
        if (playing) {
            // A repeated play call keeps the first start time, so no slice is reset or counted
            // twice.
            if (playingSinceMs == null) playingSinceMs = now   // add runtime
        } else {
            val since = playingSinceMs
            if (since != null) {                               // stop runtime
                // Clamped so a backwards clock step adds nothing. E.g. resume at 1_000 and pause
                // at 4_000 → +3_000.
                accumulatedMs += (now - since).coerceAtLeast(0L)
                playingSinceMs = null
            }
        }
    }

    // Remaining = baseline − total played, never below 0; 0 when inactive.
    fun remainingMs(now: Long = System.currentTimeMillis()): Long {
        if (!active) return 0L
        // E.g. baseline 10_000, banked 3_000, playing since 5_000 and now 7_000 → total 5_000 and
        // remaining 5_000.
        val total = accumulatedMs + (playingSinceMs?.let { (now - it).coerceAtLeast(0L) } ?: 0L)
        return (baselineMs - total).coerceAtLeast(0L)
    }

    // Resets the budget so that remainingMs() reports [remainingMs] from [now] on; a running
    // slice keeps running from [now].
    fun syncRemainingMs(remainingMs: Long, now: Long = System.currentTimeMillis()) {
        if (!active) return
        baselineMs = remainingMs.coerceAtLeast(0L)
        accumulatedMs = 0L
        if (playingSinceMs != null) playingSinceMs = now
    }

    // Total time played so far; 0 when inactive.
    fun elapsedMs(now: Long = System.currentTimeMillis()): Long {
        if (!active) return 0L
        return accumulatedMs + (playingSinceMs?.let { (now - it).coerceAtLeast(0L) } ?: 0L)
    }
}
