/*
 * Toggles a referral dialog built from the signed-in license. When signed out, a toast is shown
 * and PaywallDialog opens. Its callback calls show again only if a referral exists by then. Both
 * copy buttons go through copy, which writes to the clipboard and then toasts. Window sizing
 * splits between television and phone the same way as the account dialog.
 */
package app.ixvolor.license

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import app.ixvolor.asBanana
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.catalog.TvDialog

/**
 * Shows the user's referral PIN and link with one-tap copy. Login-gated — a signed-out
 * user is sent to the paywall first. Only a referral whose code is a PIN opens this
 * screen; otherwise a toast reports it as unavailable. [open] keeps at most one
 * instance, and calling [show] while it is showing closes it.
 */
object BonusDialog {

  /**
   * Volatile, so a read on any thread sees the latest dialog reference. It is null when no dialog
   * is tracked.
   */
  @Volatile private var open: Dialog? = null

  fun show(activity: Activity) {
    val existing = open
    // A dialog that is still referenced but no longer showing falls through and is replaced below.
    if (existing?.isShowing == true) {
      existing.dismiss()
      return
    }
    if (activity.isFinishing) return
    val license = activity.application.asBanana().license
    if (!license.isSignedIn()) {
      Toast.makeText(activity, R.string.bonus_need_signin, Toast.LENGTH_SHORT).show()
      // The reopen happens only if a referral exists when the callback runs; otherwise nothing
      // more opens.
      PaywallDialog.show(activity) {
        if (license.hasReferral()) show(activity)
      }
      return
    }
    val referral = license.referral
    // A missing referral and a code that ReferralJson.isPin rejects both stop here, before any
    // dialog is built.
    if (referral == null || !ReferralJson.isPin(referral.code)) {
      Toast.makeText(activity, R.string.bonus_unavailable, Toast.LENGTH_SHORT).show()
      return
    }
    val dialog = Dialog(activity, R.style.Theme_IxvoLor_Paywall).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    val view = LayoutInflater.from(activity).inflate(R.layout.dialog_bonus, null, false)
    dialog.setContentView(view)
    dialog.setCanceledOnTouchOutside(true)
    dialog.setCancelable(true)
    TvDialog.prepare(view)
    view.findViewById<TextView>(R.id.bonusFreeMonth).text = activity.getString(R.string.bonus_benefit)
    view.findViewById<TextView>(R.id.bonusCode).text = referral.code
    view.findViewById<TextView>(R.id.bonusLink).text = referral.link
    view.findViewById<ImageButton>(R.id.bonusClose).setOnClickListener { dialog.dismiss() }
    // Nullable lookup: if the layout has no gold close button, the safe call skips the listener.
    view.findViewById<android.widget.Button?>(R.id.bonusCloseGold)?.setOnClickListener { dialog.dismiss() }
    view.findViewById<Button>(R.id.bonusCopyCode).setOnClickListener { copy(activity, referral.code) }
    view.findViewById<Button>(R.id.bonusCopyLink).setOnClickListener { copy(activity, referral.link) }
    dialog.setOnKeyListener { _, keyCode, event -> TvDialog.handleKey(dialog, keyCode, event) }
    // The identity check means dismissing an older dialog cannot clear the reference to a newer
    // one.
    dialog.setOnDismissListener { if (open === dialog) open = null }
    // The dialog is tracked before show(). The toggle check above still only dismisses it once
    // isShowing turns true.
    open = dialog
    if (Devices.isTelevision(activity)) {
      // Example: a 1920 px wide screen gives 806 (1920 × 0.42 = 806.4). Screens narrower than 858
      // px fall to the 360 floor.
      val w = (activity.resources.displayMetrics.widthPixels * 0.42f).toInt()
      dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(w.coerceAtLeast(360), ViewGroup.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.CENTER)
      }
    } else {
      TvDialog.applyPhoneSheet(activity, dialog)
    }
    dialog.show()
    view.findViewById<Button>(R.id.bonusCopyCode).requestFocus()
  }

  private fun copy(activity: Activity, text: String) {
    val clipboard = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the primary clip with plain text under a fixed label. The toast appears only after
    // the clip has been set.
    clipboard.setPrimaryClip(ClipData.newPlainText("Banana Loop", text))
    Toast.makeText(activity, R.string.bonus_copied, Toast.LENGTH_SHORT).show()
  }
}
