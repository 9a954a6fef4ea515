package com.zenlavex.offline.ui.splash

import android.os.Looper.getMainLooper
import com.zenlavex.offline.MainActivityNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** The logo GIF plays once; when it ends, Splash opens the main screen and finishes. */
    @Test
    fun logoEndOpensMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The window manager shows the app's window (Robolectric leaves it app-invisible, which
        // keeps a GifDrawable from running).
        val viewRoot = splash.window.decorView.parent
        viewRoot.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(viewRoot, true)
        var next = shadowOf(splash).nextStartedActivity
        for (step in 1..500) {
            if (next != null) break
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
        }
        assertEquals(MainActivityNew::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
