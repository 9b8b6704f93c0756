/*
 * Builds and shows a modal menu dialog over an activity and wires five buttons to the caller's
 * Actions callbacks. Each button dismisses the dialog before it runs its callback. The dialog
 * closes on Back or on a touch outside it, and its key events go to TvDialog.handleKey. On a
 * television the window gets a transparent background and is centred with a limited width. quit
 * closes the activity's task stack, and SettingsDialog calls it too.
 */
package app.ixvolor.catalog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import app.ixvolor.Devices
import app.ixvolor.R

/** Menu overlay (Sources / Settings / Back / Reload / Copy URL). */
object OverflowMenu {
  /**
   * Holds one callback per menu button; each one is invoked only after the dialog has been
   * dismissed.
   */
  class Actions(
      val onSources: () -> Unit,
      val onSettings: () -> Unit,
      val onBack: () -> Unit,
      val onReload: () -> Unit,
      val onCopyUrl: () -> Unit,
  )

  fun show(activity: Activity, actions: Actions) {
    /**
     * No dialog is built for an activity that is already finishing, so nothing is attached to a
     * window that is going away.
     */
    if (activity.isFinishing) return

    val themeRes = R.style.Theme_IxvoLor_Paywall
    val dialog = Dialog(activity, themeRes).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    val root = LayoutInflater.from(activity).inflate(R.layout.dialog_overflow, null, false)
    dialog.setContentView(root)
    dialog.setCanceledOnTouchOutside(true)
    dialog.setCancelable(true)

    TvDialog.prepare(root)

    root.findViewById<Button>(R.id.menuSources).setOnClickListener {
      dialog.dismiss(); actions.onSources()
    }
    root.findViewById<Button>(R.id.menuSettings).setOnClickListener {
      dialog.dismiss(); actions.onSettings()
    }
    root.findViewById<Button>(R.id.menuBack).setOnClickListener {
      dialog.dismiss(); actions.onBack()
    }
    root.findViewById<Button>(R.id.menuReload).setOnClickListener {
      dialog.dismiss(); actions.onReload()
    }
    root.findViewById<Button>(R.id.menuCopyUrl).setOnClickListener {
      dialog.dismiss(); actions.onCopyUrl()
    }
    dialog.setOnKeyListener { _, keyCode, event -> TvDialog.handleKey(dialog, keyCode, event) }

    if (Devices.isTelevision(activity)) {
      // Example: a 1920 px wide display gives 806 px; on a 720 px display the result of 302 px is
      // raised to the 360 px floor.
      val width = (activity.resources.displayMetrics.widthPixels * 0.42f).toInt()
      dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      dialog.window?.setLayout(width.coerceAtLeast(360), ViewGroup.LayoutParams.WRAP_CONTENT)
      dialog.window?.setGravity(Gravity.CENTER)
    }

    dialog.show()
    /**
     * Focus is requested after show(), so DPAD navigation starts on Sources.
     */
    root.findViewById<View>(R.id.menuSources).requestFocus()
  }

  fun quit(activity: Activity) {
    activity.finishAffinity()
  }
}
