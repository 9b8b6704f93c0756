/*
 * Builds and shows one paywall for the yearly plan: an expanded bottom sheet on phones or a
 * centered window on televisions. Before building anything, show sends premium users straight to
 * the callback. It sends device-limit and session-taken blocks to NoticeDialog, closing any
 * visible paywall first. The dialog on screen is kept in the shared open field, so a second show
 * returns early while it is visible and dismissIfPremium can close it later; the dismiss listener
 * clears that field and reports to PlayGate. Email-code sign-in and checkout run on the activity's
 * lifecycle scope and post results back to the UI thread.
 */
package app.ixvolor.license

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.asBanana
import app.ixvolor.catalog.OverflowMenu
import app.ixvolor.catalog.TvDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

/**
 * Paywall dialog. It is always dismissible: back, outside tap, the close button, "Later" and "Quit".
 * Dismissal is reported to [PlayGate].
 */
object PaywallDialog {

    /**
     * Entry point from the app chrome: premium users get AccountDialog instead of the paywall, and
     * onChanged is passed on either as AccountDialog's callback or as the paywall's dismiss
     * callback.
     */
    fun openFromChrome(activity: Activity, onChanged: (() -> Unit)? = null) {
        val license = activity.application.asBanana().license
        if (license.isPremium()) {
            AccountDialog.show(activity) { onChanged?.invoke() }
        } else {
            show(activity, onChanged)
        }
    }

    /**
     * Volatile so a read from any thread sees the latest reference; show writes it, and the
     * dismiss listener clears it only while it still points at the dialog being dismissed.
     */
    @Volatile
    private var open: Dialog? = null

    /** If the license is premium, close the open paywall. */
    fun dismissIfPremium(activity: Activity) {
        // Does nothing while the activity is finishing or the license is not premium; a paywall
        // that is not showing is left alone.
        if (activity.isFinishing) return
        val license = activity.application.asBanana().license
        if (!license.isPremium()) return
        open?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * onDismiss runs when the paywall closes, or at once when no paywall is built because the user
     * is premium or blocked.
     */
    fun show(activity: Activity, onDismiss: (() -> Unit)? = null) {
        if (activity.isFinishing) return
        val license = activity.application.asBanana().license
        when {
            // Already premium — nothing to sell.
            license.isPremium() -> {
                onDismiss?.invoke()
                return
            }
            // A block recorded by an earlier license check takes precedence over selling;
            // onDismiss runs right away, not when the notice closes.
            license.lastBlock == LicenseBlock.DEVICE_LIMIT -> {
                open?.takeIf { it.isShowing }?.dismiss()
                NoticeDialog.showDeviceLimit(activity)
                onDismiss?.invoke()
                return
            }
            license.lastBlock == LicenseBlock.SESSION_TAKEN -> {
                open?.takeIf { it.isShowing }?.dismiss()
                NoticeDialog.showSessionTaken(activity)
                onDismiss?.invoke()
                return
            }
            // Only one paywall at a time: while one is visible this call returns without invoking
            // onDismiss.
            open?.isShowing == true -> return
        }

        val isTv = Devices.isTelevision(activity)
        val dialog: Dialog =
            if (!isTv) {
                BottomSheetDialog(activity, R.style.Theme_IxvoLor_Paywall).apply {
                    setCancelable(true)
                    setCanceledOnTouchOutside(true)
                }
            } else {
                Dialog(activity, R.style.Theme_IxvoLor_Paywall).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setCanceledOnTouchOutside(true)
                    setCancelable(true)
                }
            }
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_paywall, null, false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        TvDialog.prepare(view)
        val isSheet = dialog is BottomSheetDialog
        if (isSheet) {
            val sheet = dialog as BottomSheetDialog
            sheet.behavior.isDraggable = true
            sheet.behavior.isHideable = true
            sheet.behavior.skipCollapsed = true
            // Together with skipCollapsed, the sheet opens fully and a downward drag hides it
            // instead of stopping at a collapsed peek height.
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Yearly only.
        val yearly = view.findViewById<TextView>(R.id.paywallYearly)
        val yearlyEquivalent = view.findViewById<TextView>(R.id.paywallYearlyEquiv)
        val setup = view.findViewById<TextView>(R.id.paywallSetup)
        val voucher = view.findViewById<EditText>(R.id.paywallVoucher)
        val voucherNote = view.findViewById<TextView>(R.id.paywallVoucherNote)
        val checkoutBox = view.findViewById<View>(R.id.paywallCheckout)
        val checkoutYearly = view.findViewById<Button>(R.id.paywallBuyYearly)
        val status = view.findViewById<TextView>(R.id.paywallStatus)
        // Email + 6-digit code sign-in, shown inline.
        val emailField = view.findViewById<EditText>(R.id.paywallEmail)
        val codeField = view.findViewById<EditText>(R.id.paywallCode)
        val requestCode = view.findViewById<Button>(R.id.paywallRequestCode)
        val signInBtn = view.findViewById<Button>(R.id.paywallSignIn)
        val choose = view.findViewById<Button>(R.id.paywallChoose)
        val loginBox = view.findViewById<View>(R.id.paywallLogin)

        yearly.text = activity.getString(R.string.paywall_yearly_price)
        yearlyEquivalent.text = activity.getString(R.string.paywall_yearly_equiv)
        // The setup fee text is the license's setupFeeLabel formatted into the paywall_setup
        // string.
        setup.text = activity.getString(R.string.paywall_setup, license.setupFeeLabel)
        // Hide the free-month promo.
        view.findViewById<TextView>(R.id.paywallFreeMonth).visibility = View.GONE

        emailField.setText(license.lastEmail())
        bindSignedIn(license, loginBox, signInBtn, codeField)

        val closeButton = view.findViewById<ImageButton>(R.id.paywallClose)
        // A signed-in user's login box is hidden by bindSignedIn, so D-pad focus is linked
        // directly between the close button and the voucher field.
        if (license.isSignedIn()) {
            closeButton.nextFocusDownId = R.id.paywallVoucher
            voucher.nextFocusUpId = R.id.paywallClose
        }

        // The checkout container and button appear only when license.checkoutYearly is true; the
        // choose button is always hidden.
        checkoutBox.visibility = if (license.checkoutYearly) View.VISIBLE else View.GONE
        checkoutYearly.visibility = if (license.checkoutYearly) View.VISIBLE else View.GONE
        choose.visibility = View.GONE

        voucher.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refreshVoucherNote(license, voucherNote, activity, voucher)
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // Run once directly so the note matches any existing voucher text before the first edit;
        // after that the watcher refreshes it on every change.
        refreshVoucherNote(license, voucherNote, activity, voucher)

        // Exits: close button, "Later" and "Quit".
        view.findViewById<ImageButton>(R.id.paywallClose).setOnClickListener { dialog.dismiss() }
        // The safe calls let these buttons be absent from the layout. Quit dismisses first, so the
        // dismiss listener and PlayGate report run before OverflowMenu.quit.
        view.findViewById<Button>(R.id.paywallLater)?.setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.paywallQuit)?.setOnClickListener {
            dialog.dismiss()
            OverflowMenu.quit(activity)
        }

        // Web checkout, opened through CheckoutTabs.
        val activityScope = (activity as LifecycleOwner).lifecycleScope
        // Accepts only the plan "yearly". A signed-out user gets a login prompt in the status line
        // and no checkout request is made.
        fun startCheckout(plan: String) {
            if (plan != "yearly") return
            if (!license.isSignedIn()) {
                status.visibility = View.VISIBLE
                status.setText(R.string.paywall_need_login)
                return
            }
            status.visibility = View.VISIBLE
            status.setText(R.string.paywall_checkout_wait)
            activityScope.launch {
                // The voucher pin is read when the coroutine runs. On success the status is hidden
                // and the returned value opens in CheckoutTabs; on failure the exception message,
                // or a generic string, is shown.
                val voucherCode = pin(voucher)
                val result = license.openCheckout(plan, voucherCode)
                activity.runOnUiThread {
                    if (result.isSuccess) {
                        status.visibility = View.GONE
                        CheckoutTabs.open(activity, result.getOrThrow())
                    } else {
                        status.text = result.exceptionOrNull()?.message ?: activity.getString(R.string.paywall_checkout_failed)
                    }
                }
            }
        }
        checkoutYearly.setOnClickListener { startCheckout("yearly") }

        // Login flow: request a 6-digit code by email, then confirm it here.
        requestCode.setOnClickListener {
            // Null text becomes an empty string and is sent as entered, with no local format
            // check.
            val email = emailField.text?.toString().orEmpty()
            status.visibility = View.VISIBLE
            status.setText(R.string.paywall_sending)
            activityScope.launch {
                val result = license.requestEmailCode(email)
                activity.runOnUiThread {
                    if (result.isSuccess) {
                        // bindSignedIn hid the code field and sign-in button; a sent code reveals
                        // them and moves focus to the code field.
                        codeField.visibility = View.VISIBLE
                        signInBtn.visibility = View.VISIBLE
                        signInBtn.setText(R.string.profile_signin)
                        status.setText(R.string.paywall_code_sent)
                        codeField.requestFocus()
                    } else {
                        status.text = result.exceptionOrNull()?.message
                            ?: activity.getString(R.string.paywall_login_failed)
                    }
                }
            }
        }

        // A one-element array is a mutable flag the local function can capture. It blocks a second
        // submit while one is in flight, for example the button and the auto-submit watcher firing
        // together. It is reset on the UI thread when the result arrives.
        val signingIn = booleanArrayOf(false)
        fun doSignIn() {
            if (signingIn[0] || license.isSignedIn()) return
            val email = emailField.text?.toString().orEmpty()
            val code = codeField.text?.toString().orEmpty()
            signingIn[0] = true
            status.visibility = View.VISIBLE
            status.setText(R.string.paywall_signing_in)
            activityScope.launch {
                val result = license.confirmEmailCode(email, code)
                activity.runOnUiThread {
                    signingIn[0] = false
                    if (result.isSuccess) {
                        // A block set by this sign-in closes the paywall and shows its notice, and
                        // a premium account just closes it. Otherwise the status reports success
                        // and bindSignedIn hides the login box and the code controls revealed
                        // earlier.
                        when (license.lastBlock) {
                            LicenseBlock.DEVICE_LIMIT -> {
                                dialog.dismiss()
                                NoticeDialog.showDeviceLimit(activity)
                            }
                            LicenseBlock.SESSION_TAKEN -> {
                                dialog.dismiss()
                                NoticeDialog.showSessionTaken(activity)
                            }
                            else -> {
                                if (license.isPremium()) {
                                    dialog.dismiss()
                                } else {
                                    status.setText(R.string.paywall_signed_in)
                                    bindSignedIn(license, loginBox, signInBtn, codeField)
                                }
                            }
                        }
                    } else {
                        status.text = result.exceptionOrNull()?.message
                            ?: activity.getString(R.string.paywall_login_failed)
                    }
                }
            }
        }
        signInBtn.setOnClickListener { doSignIn() }
        // Auto-submit once the full 6-digit code is typed.
        codeField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString()?.trim().orEmpty()
                // Trimmed text must be exactly six digits: " 123456 " submits, "12345" and
                // "12345a" do not. Later edits that still give six digits call doSignIn again,
                // which the in-flight flag and the signed-in check turn into a no-op.
                if (code.matches(Regex("\\d{6}"))) doSignIn()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // Key events go to TvDialog.handleKey, and its return value decides whether the dialog
        // consumes the event.
        dialog.setOnKeyListener { _, keyCode, event ->
            TvDialog.handleKey(dialog, keyCode, event)
        }
        // The identity check stops a late dismiss of an older dialog from clearing a newer one.
        // Every exit runs through here: back, outside tap, the buttons and programmatic dismissal.
        dialog.setOnDismissListener {
            if (open === dialog) open = null
            PlayGate.markPaywallDismissed()
            onDismiss?.invoke()
        }
        open = dialog

        // On TV the window takes 78% by 92% of the screen, truncated to whole pixels. For example,
        // 1920x1080 gives 1497x993. The transparent background leaves only the layout's own
        // background visible.
        if (Devices.isTelevision(activity)) {
            val metrics = activity.resources.displayMetrics
            val width = (metrics.widthPixels * 0.78f).toInt()
            val height = (metrics.heightPixels * 0.92f).toInt()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(width, height)
            dialog.window?.setGravity(Gravity.CENTER)
        } else if (!isSheet) {
            TvDialog.applyPhoneSheet(activity, dialog)
        }

        dialog.show()

        if (Devices.isTelevision(activity)) {
            // After show, TV focus starts on the email field while the login box is visible,
            // otherwise on the checkout button. The target is made focusable in touch mode so
            // requestFocus takes effect.
            val firstFocus = if (loginBox.visibility == View.VISIBLE) emailField else checkoutYearly
            firstFocus.isFocusable = true
            firstFocus.isFocusableInTouchMode = true
            firstFocus.requestFocus()
        }
    }

    /**
     * The voucher text goes through ReferralJson.extractRef, and a null result becomes an empty
     * string, so callers always get a String.
     */
    private fun pin(voucherEdit: EditText): String =
        ReferralJson.extractRef(voucherEdit.text?.toString().orEmpty()).orEmpty()

    private fun refreshVoucherNote(
        license: LicenseManager,
        voucherNote: TextView,
        activity: Activity,
        voucherEdit: EditText
    ) {
        // The note is shown only when setupWaived accepts the pin, using the license's hint text
        // if present and otherwise the default waived string; in every other case it is hidden.
        val pin = pin(voucherEdit)
        val hint = license.displayCheckoutHint()
        val waived = license.setupWaived(pin)
        when {
            waived -> {
                voucherNote.visibility = View.VISIBLE
                voucherNote.text = hint ?: activity.getString(R.string.paywall_setup_waived)
            }
            else -> voucherNote.visibility = View.GONE
        }
    }

    /** Shows the login box only while signed out; the sign-in button and code field start hidden. */
    private fun bindSignedIn(
        license: LicenseManager,
        loginBox: View,
        signInBtn: Button,
        codeField: EditText,
    ) {
        // Both branches hide the sign-in button and code field; only the login box visibility
        // differs.
        if (license.isSignedIn()) {
            loginBox.visibility = View.GONE
            signInBtn.visibility = View.GONE
            codeField.visibility = View.GONE
        } else {
            loginBox.visibility = View.VISIBLE
            signInBtn.visibility = View.GONE
            codeField.visibility = View.GONE
        }
    }
}
