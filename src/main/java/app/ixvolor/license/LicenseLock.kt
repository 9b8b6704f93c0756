package app.ixvolor.license

import java.util.concurrent.TimeUnit

/**
 * Turns server entitlement and remaining-time fields into a local lock write.
 */
object LicenseLock {

    data class LockWrite(
        val premium: Boolean,
        val exhausted: Boolean,
        val remainingMs: Long?,
    )

    /**
     * Map server keys to a lock write. [localRemainingMs] is the currently persisted countdown;
     * a trial write never exceeds it.
     */
    fun applyRemoteRemaining(
        entitled: Boolean,
        alreadyExhausted: Boolean,
        remainingSeconds: Int?,
        localRemainingMs: Long = Long.MAX_VALUE,
    ): LockWrite {
        if (entitled) {
            return LockWrite(
                premium = true,
                exhausted = false,
                remainingMs = remainingSeconds?.takeIf { it >= 0 }?.let { TimeUnit.SECONDS.toMillis(it.toLong()) },
            )
        }
        if (alreadyExhausted || (remainingSeconds != null && remainingSeconds <= 0)) {
            return LockWrite(premium = false, exhausted = true, remainingMs = 0L)
        }
        // Take the smaller of the server and local countdowns.
        val safeLocal = localRemainingMs.coerceAtLeast(0L)
        val mergedMs =
            remainingSeconds?.takeIf { it >= 0 }?.let { remainingTotal ->
                minOf(TimeUnit.SECONDS.toMillis(remainingTotal.toLong()), safeLocal)
            } ?: safeLocal
        return LockWrite(premium = false, exhausted = false, remainingMs = mergedMs)
    }

    /** Play only with premium, or non-exhausted trial with time left */
    fun isPlayAllowed(premium: Boolean, exhausted: Boolean, trialRemainingMs: Long): Boolean =
        premium || (!exhausted && trialRemainingMs > 0L)
}
