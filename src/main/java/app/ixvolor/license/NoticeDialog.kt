package app.ixvolor.license

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.catalog.TvDialog

// Info modals for the device-limit and session-taken outcomes. These show
// clear copy instead of the paywall. The layout is prepared through TvDialog
// and the OK button takes focus once shown, so it is reachable with a D-pad.
// If a notice is already showing, its title and body are updated in place.
object NoticeDialog {

    @Volatile private var open: Dialog? = null

    fun showDeviceLimit(activity: Activity) =
        show(
            activity,
            activity.getString(R.string.notice_device_limit_title),
            activity.getString(R.string.notice_device_limit_body),
        )

    fun showSessionTaken(activity: Activity) =
        show(
            activity,
            activity.getString(R.string.notice_session_taken_title),
            activity.getString(R.string.notice_session_taken_body),
        )

    fun show(
        activity: Activity,
        title: String,
        body: String,
        okLabel: String? = null,
        onOk: (() -> Unit)? = null,
    ) {
        // A finishing activity gets no notice at all, since a window attached to it could fail to
        // show or leak.
        if (activity.isFinishing) return
        // While one notice is up, a second call only swaps its text. The new okLabel and onOk are
        // not applied, and the old OK handler stays.
        if (open?.isShowing == true) {
            open?.findViewById<TextView>(R.id.noticeTitle)?.text = title
            open?.findViewById<TextView>(R.id.noticeBody)?.text = body
            return
        }
        val dialog = Dialog(activity, R.style.Theme_IxvoLor_Paywall).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_notice, null, false)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        TvDialog.prepare(view)
        view.findViewById<TextView>(R.id.noticeTitle).text = title
        view.findViewById<TextView>(R.id.noticeBody).text = body
        view.findViewById<ImageButton>(R.id.noticeClose).setOnClickListener { dialog.dismiss() }
        val ok = view.findViewById<Button>(R.id.noticeOk)
        if (okLabel != null) ok.text = okLabel
        ok.setOnClickListener {
            dialog.dismiss()
            onOk?.invoke()
        }

        // Clears the slot only if it still points at this dialog, so a late dismiss of an older
        // dialog can't drop the newer one.
        dialog.setOnDismissListener { if (open === dialog) open = null }
        open = dialog

        if (Devices.isTelevision(activity)) {
            val dm = activity.resources.displayMetrics
            dialog.window?.apply {
                // Make the window itself transparent so only the layout's card shows.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The width is fixed at 72% of the screen, e.g. 1920 px wide gives 1382 px, and
                // the height follows the content.
                setLayout((dm.widthPixels * 0.72f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
            }
        } else {
            TvDialog.applyPhoneSheet(activity, dialog)
        }
        dialog.show()
        // Focus is requested after show(), once the view is in the window.
        view.findViewById<Button>(R.id.noticeOk).requestFocus()
    }
}
