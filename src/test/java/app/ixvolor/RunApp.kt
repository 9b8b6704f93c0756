/*
 * Runs the app from a command line instead of from the test suite. main hands LaunchApp to
 * JUnitCore, which starts the stub servers, launches the launcher activity under Robolectric,
 * follows it to the activity it opens, idles one second and prints the visible view tree. The exit
 * code is 0 only when the run succeeded.
 */
package app.ixvolor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ixvolor.stubs.StubServers
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The app's start in its host: launches the launcher activity (phone, or TV with
 * -Dixvolor.tv=true), runs the main looper until the catalogue shows and prints what shows.
 * Not a test (surefire skips it); see README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        // No rule applies here, so the stub servers are started by hand.
        StubServers.start()
        if (System.getProperty("ixvolor.tv") == "true") AppHost.useTelevision()
        val splash = AppHost.launch()
        println("launcher: ${splash.javaClass.name}")
        val catalog = AppHost.next(splash)
        AppHost.idle(1_000)
        println("opened:   ${catalog.javaClass.name} (splash finishing: ${splash.isFinishing})")
        dump(catalog.window.decorView, "")
    }

    private fun dump(v: View, indent: String) {
        // Invisible and gone views are skipped together with their children.
        if (v.visibility != View.VISIBLE) return
        // Only ids with the app's package prefix 0x7f have their names looked up; framework ids
        // are left out.
        val id = if (v.id != View.NO_ID && v.id ushr 24 == 0x7f) " #" + v.resources.getResourceEntryName(v.id) else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        // Bare layout views with neither an id nor text are not printed, but their children still
        // are.
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${v.javaClass.simpleName}$id$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        // Printed failure traces and the exit code are the only signs of a failed run.
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
