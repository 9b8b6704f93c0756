/*
 * Shows the splash screen, where a banana drops, bounces twice, bursts while a title fades in,
 * then reappears. Alongside this, an update check starts and a coroutine refreshes the license,
 * waits SPLASH_MS and opens the TV or regular catalog. Animation and navigation run independently.
 * The timeline ends at 2340 ms, but the 3200 ms wait begins only once the license refresh returns.
 */
package app.ixvolor.splash

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.asBanana
import app.ixvolor.catalog.CatalogActivity
import app.ixvolor.catalog.TvCatalogActivity
import app.ixvolor.update.AppUpdater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val banana = findViewById<ImageView>(R.id.banana)
        val title = findViewById<TextView>(R.id.title)
        val burst = findViewById<View>(R.id.burst)

        playBounce(banana, title, burst)

        AppUpdater.checkOnStart(this)

        // lifecycleScope cancels this coroutine if the activity is destroyed, so openNext is not
        // reached then.
        lifecycleScope.launch {
            val banano = application.asBanana()
            banano.license.refresh()
            delay(SPLASH_MS)
            openNext()
        }
    }

    private fun playBounce(banana: View, title: View, burst: View) {
        // Offsets scale with screen height, and coerceAtLeast keeps a zero or negative height from
        // flipping them. On a 2000 px screen the banana starts 600 px up and bounces 140 px, then
        // 70 px.
        val screenH = resources.displayMetrics.heightPixels.toFloat().coerceAtLeast(1f)
        val rise = -screenH * 0.30f
        val bounceUp = -screenH * 0.07f
        val bounceSmall = -screenH * 0.035f

        // Start values are set before animating, so the first frame shows the banana raised and
        // the title and burst hidden.
        banana.translationY = rise
        banana.alpha = 1f
        banana.scaleX = 1f
        banana.scaleY = 1f
        title.alpha = 0f
        burst.alpha = 0f
        burst.scaleX = 0.2f
        burst.scaleY = 0.2f

        val drop = ObjectAnimator.ofFloat(banana, View.TRANSLATION_Y, rise, 0f).apply {
            duration = 520
            interpolator = AccelerateInterpolator(1.4f)
        }
        // startDelay 520 matches the drop's duration, so this bounce begins as the banana lands.
        // bounce2 starts at 940 = 520 + 420 in the same way.
        val bounce1 = ObjectAnimator.ofFloat(banana, View.TRANSLATION_Y, 0f, bounceUp, 0f).apply {
            duration = 420
            startDelay = 520
            interpolator = BounceInterpolator()
        }
        val bounce2 = ObjectAnimator.ofFloat(banana, View.TRANSLATION_Y, 0f, bounceSmall, 0f).apply {
            duration = 360
            startDelay = 940
            interpolator = BounceInterpolator()
        }

        // Starts at 1280 ms, overlapping bounce2's last 20 ms (940 + 360 = 1300). The banana grows
        // to 2.3x and fades out while the burst grows from 0.2 to 2.8 and fades from 0.9.
        val burstSet = AnimatorSet().apply {
            startDelay = 1280
            playTogether(
                ObjectAnimator.ofFloat(banana, View.SCALE_X, 1f, 2.3f),
                ObjectAnimator.ofFloat(banana, View.SCALE_Y, 1f, 2.3f),
                ObjectAnimator.ofFloat(banana, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(burst, View.SCALE_X, 0.2f, 2.8f),
                ObjectAnimator.ofFloat(burst, View.SCALE_Y, 0.2f, 2.8f),
                ObjectAnimator.ofFloat(burst, View.ALPHA, 0.9f, 0f)
            )
            duration = 380
            interpolator = DecelerateInterpolator()
        }

        val titleShow = ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f).apply {
            duration = 280
            startDelay = 1580
        }

        // Begins at 1980 ms, after the burst ends at 1660 ms. The banana scales back from 0.2 and
        // rises from 2.5% of screen height below its rest position.
        val bananaReappear = AnimatorSet().apply {
            startDelay = 1980
            playTogether(
                ObjectAnimator.ofFloat(banana, View.SCALE_X, 0.2f, 1f),
                ObjectAnimator.ofFloat(banana, View.SCALE_Y, 0.2f, 1f),
                ObjectAnimator.ofFloat(banana, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(banana, View.TRANSLATION_Y, screenH * 0.025f, 0f)
            )
            duration = 360
            interpolator = DecelerateInterpolator()
        }

        // The children start together, and their own startDelay values alone produce the sequence.
        AnimatorSet().apply {
            playTogether(drop, bounce1, bounce2, burstSet, titleShow, bananaReappear)
            start()
        }
    }

    private fun openNext() {
        // finish() removes the splash, so Back from the catalog does not return here.
        val next = if (Devices.isTelevision(this)) TvCatalogActivity::class.java else CatalogActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    companion object {
        /**
         * Milliseconds to wait after the license refresh, longer than the 2340 ms animation.
         */
        const val SPLASH_MS = 3_200L
    }
}
