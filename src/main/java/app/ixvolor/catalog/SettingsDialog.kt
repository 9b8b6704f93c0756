/*
 * Builds and shows the settings dialog, which has an about label, the current language name, and
 * buttons for account, legal, cache, logout, quit and close. The account, logout and quit buttons
 * dismiss the dialog before they act. The legal and cache buttons leave it open and do nothing
 * when their callback is null. Key handling and television sizing follow the same steps as
 * OverflowMenu.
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
import android.widget.TextView
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.asBanana
import app.ixvolor.license.PaywallDialog

/** Settings dialog, DPAD-friendly on TV. */
object SettingsDialog {
  fun show(
      activity: Activity,
      onChanged: () -> Unit,
      onLegal: (() -> Unit)? = null,
      onCache: (() -> Unit)? = null,
  ) {
    if (activity.isFinishing) return
    // The license is read once, so the logout button's visibility shows the signed-in state only
    // as it was when the dialog opened.
    val license = activity.application.asBanana().license

    val themeRes = R.style.Theme_IxvoLor_Paywall
    val dialog = Dialog(activity, themeRes).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    val root = LayoutInflater.from(activity).inflate(R.layout.dialog_settings, null, false)
    dialog.setContentView(root)
    dialog.setCanceledOnTouchOutside(true)
    dialog.setCancelable(true)

    root.findViewById<TextView>(R.id.settingsDialogAbout).text =
        activity.getString(R.string.settings_about) + " (210)"
    root.findViewById<TextView>(R.id.settingsDialogLanguage).text =
        activity.getString(R.string.settings_language, CatalogLocale.displayName())

    val logout = root.findViewById<Button>(R.id.settingsDialogLogout).apply {
      visibility = if (license.isSignedIn()) View.VISIBLE else View.GONE
    }

    root.findViewById<Button>(R.id.settingsDialogAccount).setOnClickListener {
      dialog.dismiss()
      // The same onChanged callback is passed on to PaywallDialog.
      PaywallDialog.openFromChrome(activity, onChanged)
    }
    root.findViewById<Button>(R.id.settingsDialogLegal).setOnClickListener {
      onLegal?.invoke()
    }
    root.findViewById<Button>(R.id.settingsDialogCache).setOnClickListener {
      onCache?.invoke()
    }
    // Signs out first, then dismisses the dialog, then calls onChanged so the caller can refresh
    // for the signed-out state.
    logout.setOnClickListener {
      license.signOut()
      dialog.dismiss()
      onChanged()
    }
    root.findViewById<Button>(R.id.settingsDialogQuit).setOnClickListener {
      dialog.dismiss()
      OverflowMenu.quit(activity)
    }
    root.findViewById<Button>(R.id.settingsDialogClose).setOnClickListener { dialog.dismiss() }

    TvDialog.prepare(root)
    dialog.setOnKeyListener { _, keyCode, event -> TvDialog.handleKey(dialog, keyCode, event) }

    if (Devices.isTelevision(activity)) {
      // Example: a 1920 px wide display gives 883 px; on a 720 px display the result of 331 px is
      // raised to the 380 px floor.
      val width = (activity.resources.displayMetrics.widthPixels * 0.46f).toInt()
      dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      dialog.window?.setLayout(width.coerceAtLeast(380), ViewGroup.LayoutParams.WRAP_CONTENT)
      dialog.window?.setGravity(Gravity.CENTER)
    }

    dialog.show()
    // Initial focus goes to the account button once the dialog is showing.
    root.findViewById<View>(R.id.settingsDialogAccount).requestFocus()
  }
}
