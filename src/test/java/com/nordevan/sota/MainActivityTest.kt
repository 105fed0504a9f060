/*
 * Robolectric tests of MainActivity's start. The first checks the splash version text and the
 * INITIALIZE start of TimerService, then waits in real time for the switch to TimerFragment. The
 * second checks that an emulator-like build fingerprint makes the activity keep the screen on
 * instead of attaching AmbientModeSupport.
 */
package com.nordevan.sota

import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.wear.ambient.AmbientModeSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsSplashInitializesTimerAndRedirectsToTimerFragment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The text must match exactly, carriage return and line feed included.
        assertEquals("SOTA\r\n1.0.0", activity.findViewById<TextView>(R.id.textVersion).text)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(TimerService::class.java.name, started.component!!.className)
        assertEquals("INITIALIZE", started.getStringExtra("STOPWATCH_ACTION"))

        val deadline = System.currentTimeMillis() + 10_000
        // The switch comes some time after setup, so each round sleeps 50 ms and idles the main
        // looper to run what has been posted; past 10 s it fails.
        while (activity.supportFragmentManager.findFragmentByTag("TimerFragmentTag")?.isResumed != true) {
            assertTrue("no redirect within 10 s", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val fragment = activity.supportFragmentManager.findFragmentByTag("TimerFragmentTag")
        assertTrue(fragment is TimerFragment)
        // The fragment must sit in the mainFragment container, not merely exist.
        assertEquals(R.id.mainFragment, fragment!!.id)
    }

    @Test
    fun genericFingerprintKeepsTheScreenOnInsteadOfAmbientSupport() {
        // Set before the activity is built, since its choice between keeping the screen on and
        // ambient support is made during setup.
        ShadowBuild.setFingerprint("generic/sdk_gwear/emulator")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // No fragment under AmbientModeSupport's tag means ambient support was never attached.
        assertNull(activity.supportFragmentManager.findFragmentByTag(AmbientModeSupport.FRAGMENT_TAG))
    }
}
