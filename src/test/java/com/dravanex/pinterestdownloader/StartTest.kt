/*
 * Checks SplashActivity's routing. On a fresh install it opens IntroduceActivity with first_run
 * set to true and finishes itself. The test builds the guide from that same intent and prints its
 * class and visible texts without asserting on them. After SettingUtils.setFirstRun, a new splash
 * opens HomeActivity instead.
 */
package com.dravanex.pinterestdownloader

import android.app.Activity
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.activity.IntroduceActivity
import com.dravanex.pinterestdownloader.activity.SplashActivity
import com.dravanex.pinterestdownloader.util.SettingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: launches SplashActivity on a fresh install, follows it to the screen it opens
 * and prints that activity and the texts shown on it. A later start goes home.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstRunOpensGuideAndLaterRunsGoHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(IntroduceActivity::class.java.name, next.component!!.className)
        // The guide is told through this extra that it is shown on a first run. A missing extra
        // reads as false, so the assert fails.
        assertTrue(next.getBooleanExtra("first_run", false))
        assertTrue(splash.isFinishing)

        // Building from next hands the guide the splash's own extras, first_run among them, as the
        // device would.
        val reached: Activity = Robolectric.buildActivity(IntroduceActivity::class.java, next).setup().get()
        println("Reached: " + reached.javaClass.simpleName)
        TestHost.texts(reached.window.decorView).forEach { println("  $it") }

        // Has to come after the first part: it flips the stored state so that the next splash
        // takes the later-run path.
        SettingUtils.setFirstRun()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
