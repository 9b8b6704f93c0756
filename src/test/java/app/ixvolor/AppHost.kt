/*
 * Test helpers that drive Robolectric activities as the system would. launch resolves the
 * manifest's single launcher activity, and start builds any explicit intent through create, start
 * and resume. next, nextIntent and idleUntil poll under a wall-clock deadline. Each polling step
 * runs the paused main looper for a short span and then sleeps briefly, so the app's background
 * threads can post their results.
 */
package app.ixvolor

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The host's part of a run: starts activities as Android would and runs the main looper while the
 * app's background work goes on.
 */
object AppHost {

    /**
     * Makes UiModeManager report a television, for code that checks the UI mode; call it before
     * launching.
     */
    fun useTelevision() {
        val ui = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one launcher activity matches the package.
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        // The class name is set so the intent is explicit, which start requires.
        return start(intent.setClassName(app, info.name))
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()

    /** Runs the looper until [from] starts another activity, and starts that one. */
    fun next(from: Activity, timeoutMs: Long = 30_000): Activity = start(nextIntent(from, timeoutMs))

    fun nextIntent(from: Activity, timeoutMs: Long = 30_000): Intent {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // nextStartedActivity removes the intent it returns, so each call yields the next one
            // started.
            shadowOf(from).nextStartedActivity?.let { return it }
            // Fails with an IllegalStateException naming the activity once the deadline passes.
            check(System.currentTimeMillis() < deadline) { "${from.javaClass.simpleName} started nothing" }
            idle()
        }
    }

    /** Runs the looper until [done] holds. */
    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // A condition that already holds returns at once, without running the looper.
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
        }
    }

    fun idle(ms: Long = 100) {
        // Runs main-looper tasks due within the next ms of looper time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        // The short real sleep gives OkHttp and coroutine threads time to finish work that they
        // post back to the main looper.
        Thread.sleep(10)
    }
}
