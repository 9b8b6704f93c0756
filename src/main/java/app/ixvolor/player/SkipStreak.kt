/*
 * Computes growing seek steps for repeated skips and formats them as signed labels.
 */
package app.ixvolor.player

object SkipStreak {
    const val RESET_MS = 1250L

    /** +10s, +20s, +40s, +5m cap. */
    fun stepMs(streak: Int): Long = when {
        streak <= 0 -> 10_000L
        streak == 1 -> 20_000L
        streak == 2 -> 40_000L
        else -> 300_000L
    }

    fun label(ms: Long, forward: Boolean): String {
        val sign = if (forward) "+" else "\u2212"
        // Steps of 300000 ms or more show as 5:00, while 40000 forward gives "+40".
        if (ms >= 300_000L) return "${sign}5:00"
        return "${sign}${ms / 1000}"
    }

}
