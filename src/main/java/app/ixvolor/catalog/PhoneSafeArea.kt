package app.ixvolor.catalog

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.ixvolor.Devices
import app.ixvolor.R

/**
 * Phone-only edge-to-edge safe-area listener.
 *
 * On TV nothing is done.
 *
 * On phones the window draws edge-to-edge; the main shell and the onboarding root are padded by
 * the system-bar, display-cutout and IME insets, so their content stays clear of the bars, the
 * cutout and the keyboard.
 */
object PhoneSafeArea {
  /**
   * Immersive safe-area mode. While true, [R.id.mainShell] gets no inset padding, so its content
   * draws under the system bars.
   */
  var immersive: Boolean = false

  fun setImmersive(activity: Activity, on: Boolean) {
    // The flag is stored before insets are re-dispatched, because the listener reads it at
    // dispatch time.
    immersive = on
    // Without a shell only the flag changes; it still applies when install() later attaches the
    // listener.
    val shell = activity.findViewById<View?>(R.id.mainShell) ?: return
    if (on) {
      // Clear the padding right away.
      shell.setPadding(0, 0, 0, 0)
    }
    // Re-dispatch so the install() listener recomputes the padding.
    ViewCompat.requestApplyInsets(shell)
  }

  fun install(activity: Activity) {
    if (Devices.isTelevision(activity)) return // TV: no inset padding
    // Draw edge-to-edge under the system bars.
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    // Pad by the bars, the display cutout and the IME.
    val types = WindowInsetsCompat.Type.systemBars() or
        WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
    inset(activity.findViewById<View>(R.id.mainShell), types)
    inset(activity.findViewById<View>(R.id.onboardingRoot), types)
  }

  private fun inset(view: View?, types: Int) {
    if (view == null) return
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
      val bars = windowInsets.getInsets(types)
      // Immersive: the main shell draws under the bars without padding.
      if (immersive && v.id == R.id.mainShell) {
        // Only mainShell honours immersive mode; onboardingRoot keeps its padding either way.
        v.setPadding(0, 0, 0, 0)
      } else {
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      }
      // Insets are returned unconsumed, so child views still receive them.
      windowInsets
    }
    // Apply now.
    ViewCompat.requestApplyInsets(view)
  }
}
