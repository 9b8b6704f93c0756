/*
 * Remote-control helpers shared by the app's dialogs. prepare runs once on a finished view tree to
 * make its buttons and fields focusable. handleKey is installed as a dialog's key listener and
 * claims only Back/Escape and, on a focused text field, OK. applyPhoneSheet sets the window to
 * full width, pinned to the bottom, for phone layouts.
 */
package app.ixvolor.catalog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

/**
 * Remote-control handling shared by the app's dialogs, and their phone layout as a bottom sheet.
 */
object TvDialog {

    /** Makes every button and field under [root] focusable, so the D-pad can reach it. */
    fun prepare(root: View) {
        // Only buttons and text fields are marked focusable; other views keep whatever
        // focusability they already had.
        if (root is Button || root is EditText) root.isFocusable = true
        // Recurses depth-first through every nested group, so buttons at any depth are reached.
        if (root is ViewGroup) for (i in 0 until root.childCount) prepare(root.getChildAt(i))
    }

    /**
     * Back closes [dialog]; OK on a focused field opens the keyboard. Buttons take OK themselves.
     */
    fun handleKey(dialog: Dialog, keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // The dialog closes on key-up, yet both down and up return true, so the
                // framework's own Back handling never sees either event.
                if (event.action == KeyEvent.ACTION_UP) dialog.dismiss()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Without a focused text field the key is declined, so a focused Button gets its
                // normal OK click.
                val field = dialog.currentFocus as? EditText ?: return false
                if (event.action == KeyEvent.ACTION_UP) {
                    val imm = field.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard opens on key-up; the down event is still consumed so the field
                    // does not act on it.
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
                }
                return true
            }
        }
        return false
    }

    /** Lays [dialog] out as a sheet across the bottom of the phone screen. */
    fun applyPhoneSheet(activity: Activity, dialog: Dialog) {
        // With no window, such as a dialog not yet attached, this does nothing.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is the full display width in pixels, and the height follows the content.
            setLayout(activity.resources.displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }
}
