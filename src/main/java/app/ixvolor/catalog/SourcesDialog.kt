/*
 * Builds and shows a centred pick list of the saved sources for remote-control use, one button per
 * entry from SavedSources, or an empty notice when there are none. A tap dismisses the dialog and
 * then hands that entry's URL to the caller. TvDialog makes the buttons reachable by D-pad and
 * handles Back. The window is sized only after the content is set, and focus is requested after
 * show(), when the views are attached.
 */
package app.ixvolor.catalog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ixvolor.R

/** TV pick list of the saved sources; picking one hands its URL to [show]'s onPick. */
object SourcesDialog {

  fun show(activity: Activity, onPick: (String) -> Unit) {
    // Nothing is shown for an activity that is already finishing.
    if (activity.isFinishing) return
    // The paywall theme is reused, and the title bar is removed so the custom title TextView is
    // the only heading.
    val dialog = Dialog(activity, R.style.Theme_IxvoLor_Paywall).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      background = activity.getDrawable(R.drawable.surface_field)
      // Padding and margins here are raw pixels, not dp.
      setPadding(32, 28, 32, 28)
    }
    root.addView(TextView(activity).apply {
      setText(R.string.bookmarks_title)
      setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
      textSize = 20f
    })
    val entries = SavedSources.entries(activity)
    // Child 0 is always the title, so this notice or the first button is always child 1, which the
    // focus step at the end relies on.
    if (entries.isEmpty()) {
      root.addView(TextView(activity).apply {
        setText(R.string.bookmarks_empty)
        setTextColor(ContextCompat.getColor(activity, R.color.text_muted))
        setPadding(0, 16, 0, 0)
      })
    }
    // Rows show the name, else the domain, as the phone shelf does.
    for (item in entries) {
      root.addView(Button(activity).apply {
        // Label fallback chain: a blank name gives the URL's domain, and a blank domain gives the
        // generic open label.
        text = item.name.ifBlank { CatalogHost.displayDomain(item.url) }.ifBlank {
          activity.getString(R.string.bookmarks_open)
        }
        background = activity.getDrawable(R.drawable.play_button)
        setTextColor(ContextCompat.getColor(activity, R.color.text_on_gold))
        setOnClickListener {
          // The dialog is dismissed before onPick runs, so the callback can open the page or
          // another dialog with this one already gone.
          dialog.dismiss()
          onPick(item.url)
        }
      }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = 12 })
    }
    dialog.setContentView(root)
    dialog.setCanceledOnTouchOutside(true)
    // Must run after every row is added, because it walks the finished tree once.
    TvDialog.prepare(root)
    dialog.setOnKeyListener { _, keyCode, event -> TvDialog.handleKey(dialog, keyCode, event) }
    // The width is 42% of the screen, at least 360 px: a 1920 px screen gives 806, and a 720 px
    // screen gives 302, which is raised to 360.
    val width = (activity.resources.displayMetrics.widthPixels * 0.42f).toInt()
    // A transparent window background lets the surface_field drawable's own shape show instead of
    // the theme's frame.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window?.setLayout(width.coerceAtLeast(360), ViewGroup.LayoutParams.WRAP_CONTENT)
    dialog.window?.setGravity(Gravity.CENTER)
    dialog.show()
    // With saved sources this focuses the first source button, so the remote starts on a choice
    // rather than on the title.
    if (root.childCount > 1) root.getChildAt(1).requestFocus()
  }
}
