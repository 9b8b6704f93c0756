/*
 * Builds and shows a modal account dialog for the current license. Its title comes from the
 * license's profile action, an email row appears only when a last email is known, and the sign-out
 * button appears only while signed in. Sign-out dismisses the dialog before calling onChanged so
 * the caller can refresh. Quit dismisses it before handing over to OverflowMenu.quit. On
 * television devices the window is sized from the screen width and centred; elsewhere
 * TvDialog.applyPhoneSheet lays it out.
 */
package app.ixvolor.license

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

import app.ixvolor.asBanana
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.catalog.OverflowMenu
import app.ixvolor.catalog.TvDialog

object AccountDialog {
  fun show(activity: Activity, onChanged: () -> Unit) {
    // Skips the dialog entirely when the activity is already finishing, so no window gets attached
    // to it.
    if (activity.isFinishing) return
    val license = activity.application.asBanana().license
    val dialog = Dialog(activity, R.style.Theme_IxvoLor_Paywall).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    val view = LayoutInflater.from(activity).inflate(R.layout.dialog_account, null, false)
    dialog.setContentView(view)
    dialog.setCanceledOnTouchOutside(true)
    dialog.setCancelable(true)
    TvDialog.prepare(view)
    view.findViewById<TextView>(R.id.accountTitle).setText(ProfileChrome.labelRes(license.profileAction()))
    val email = license.lastEmail()
    view.findViewById<TextView>(R.id.accountEmail).apply {
      // A blank email, whether empty or whitespace only, hides the row instead of showing an empty
      // line.
      if (email.isBlank()) visibility = View.GONE
      else { visibility = View.VISIBLE; text = email }
    }
    view.findViewById<Button>(R.id.accountLogout).apply {
      visibility = if (license.isSignedIn()) View.VISIBLE else View.GONE
      setOnClickListener {
        // Sign-out runs before onChanged, so the callback already sees the signed-out state.
        license.signOut()
        dialog.dismiss()
        onChanged()
      }
    }
    val quit = view.findViewById<Button>(R.id.accountQuit)
    quit.setOnClickListener {
      dialog.dismiss()
      OverflowMenu.quit(activity)
    }
    view.findViewById<Button>(R.id.accountClose).setOnClickListener { dialog.dismiss() }
    dialog.setOnKeyListener { _, keyCode, event -> TvDialog.handleKey(dialog, keyCode, event) }
    if (Devices.isTelevision(activity)) {
      // Example: a 1920 px wide screen gives 883 (1920 × 0.46 = 883.2). Screens narrower than 827
      // px fall to the 380 floor.
      val w = (activity.resources.displayMetrics.widthPixels * 0.46f).toInt()
      dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(w.coerceAtLeast(380), ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.CENTER)
      }
    } else {
      TvDialog.applyPhoneSheet(activity, dialog)
    }
    dialog.show()
    // Focus is requested only after show(), so the close button starts focused.
    view.findViewById<View>(R.id.accountClose).requestFocus()
  }
}
