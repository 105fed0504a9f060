/*
 * Robolectric tests of what MainActivity does as it starts, moves through ambient mode and closes.
 * The toast test can read the toast's view only because DeviceToastShadow gives it a TextView. The
 * ambient test plays the watch's part through the stub WearableActivityController that
 * AmbientModeSupport creates during setup. The closing test checks the activity's stop request,
 * then builds TimerService separately and destroys it, since Robolectric does not run a service
 * from a start or stop request.
 */
package com.nordevan.sota

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import com.google.android.wearable.compat.WearableActivityController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityLifecycleTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun resumeWarnsInAWhite24SpToastOnlyWhereBackgroundActivityIsRestricted() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Nothing has restricted background activity yet, so this baseline of zero proves an
        // ordinary resume shows no toast.
        assertEquals(0, ShadowToast.shownToastCount())

        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only activities built after this line see the restriction, which is why a second
        // activity is set up.
        shadowOf(activityManager).setBackgroundRestricted(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // White text and 24 sp are not what the shadow creates, so these checks pass only if the
        // activity restyles this view.
        val textView = ShadowToast.getLatestToast().view as TextView
        assertEquals("You must turn on Allow Background Activity", textView.text)
        assertEquals(Color.WHITE, textView.currentTextColor)
        // textSize is in pixels, so 24 sp is converted with the activity's display metrics; at a
        // scaled density of 1 that is 24 px.
        val size24Sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, activity.resources.displayMetrics)
        assertEquals(size24Sp, textView.textSize, 0.01f)
    }

    @Test
    fun ambientEnterUpdateAndExitReachMyAmbientCallback() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The callback is the one AmbientModeSupport handed to the controller, so calling it
        // reaches the activity's ambient callback.
        val watch = WearableActivityController.latest!!.callback

        watch.onEnterAmbient(Bundle())
        watch.onUpdateAmbient()
        watch.onExitAmbient()

        // The list is compared in order, so the log lines must come in the same order as the three
        // calls.
        assertEquals(
            listOf("Entering ambient mode!", "Updating the content!", "Exiting ambient mode!"),
            ShadowLog.getLogsForTag("Ambient").map { it.msg }
        )
    }

    @Test
    fun closingStopsTheServiceWhichReleasesItsWakeLockTimerAndChannel() {
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(TimerService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)

        // INITIALIZE then RESET_ACTION leaves the timer running and a wake lock held, so destroy
        // has something to release.
        val intent = Intent(application, TimerService::class.java).putExtra("STOPWATCH_ACTION", "INITIALIZE")
        val controller = Robolectric.buildService(TimerService::class.java, intent).create().startCommand(0, 1)
        controller.withIntent(Intent(intent).putExtra("STOPWATCH_ACTION", "RESET_ACTION")).startCommand(0, 2)
        val service = controller.get()
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        val notificationManager = application.getSystemService(NotificationManager::class.java)

        controller.destroy()
        val secondsAtDestroy = service.timerSeconds
        // Sleeping 1.5 s gives a running timer time to change timerSeconds, so an unchanged value
        // shows the ticking stopped.
        Thread.sleep(1500)

        assertFalse(wakeLock.isHeld)
        assertEquals(secondsAtDestroy, service.timerSeconds)
        // A null channel means destroy deleted the channel rather than leaving it registered.
        assertNull(notificationManager.getNotificationChannel(TimerService.CHANNEL_ID))
    }
}
