package app.ixvolor

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics

/**
 * Classifies the running device so code shares a single source of truth.
 */
object Devices {

    /**
     * Classify the device for adaptive UI.
     *
     * TELEVISION when the UI mode is television; otherwise PHONE when both the
     * smallest-screen width and the current width are below 600dp, else TABLET.
     */
    fun kind(context: Context): DeviceKind {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Checked first, so a television is never classified as PHONE or TABLET, whatever its
        // width.
        if (uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return DeviceKind.TELEVISION

        val dm: DisplayMetrics = context.resources.displayMetrics
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        // Current width in dp, e.g. 1080px at density 3.0 gives 360dp; either width at 600dp or
        // more means TABLET.
        val widthDp = dm.widthPixels / dm.density
        return if (smallestWidthDp < 600 && widthDp < 600) DeviceKind.PHONE else DeviceKind.TABLET
    }

    fun isTelevision(context: Context): Boolean = kind(context) == DeviceKind.TELEVISION
}
