/*
 * Robolectric tests of TimerService alone. Started with INITIALIZE, it goes to the foreground,
 * vibrates, publishes an ongoing activity that opens MainActivity and broadcasts STOPWATCH_TICK
 * intents carrying TIMER_SECONDS and TIMER_STATUS. When it reaches −5 seconds it turns Idle at 0.
 * A start with no intent also goes to the foreground, and each RESET_ACTION releases the wake lock
 * it replaces.
 */
package com.nordevan.sota

import android.content.Intent
import android.os.VibratorManager
import androidx.wear.ongoing.OngoingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TimerServiceTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * Ticks come from the service's own timing, so this polls the broadcast record every 20 ms for
     * up to 5 s. It returns every tick so far in the order sent, so index n is the (n+1)th tick.
     */
    private fun awaitTicks(count: Int): List<Intent> {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            val ticks = shadowOf(application).broadcastIntents.toList().filter { it.action == "STOPWATCH_TICK" }
            if (ticks.size >= count) return ticks
            assertTrue("no tick $count within 5 s", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun initializeTicksInTheForegroundVibratesAndTurnsIdleAtMinusFive() {
        val intent = Intent(application, TimerService::class.java).putExtra("STOPWATCH_ACTION", "INITIALIZE")
        val controller = Robolectric.buildService(TimerService::class.java, intent).create()
        val service = controller.get()
        // Set before startCommand so that the first tick reports these values.
        service.timerState = TimerState.BeforePull
        service.timerSeconds = 45
        controller.startCommand(0, 1)

        assertEquals(TimerService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val first = awaitTicks(1)[0]
        assertEquals(45, first.getIntExtra("TIMER_SECONDS", -1))
        assertEquals(TimerState.BeforePull, first.getSerializableExtra("TIMER_STATUS"))
        val vibrator = application.getSystemService(VibratorManager::class.java).defaultVibrator
        // The vibrator keeps the last pattern: a 0 ms delay, then three 200 ms pulses with 100 ms
        // gaps.
        assertArrayEquals(longArrayOf(0, 200, 100, 200, 100, 200), shadowOf(vibrator).pattern)
        val ongoing = OngoingActivity.recoverOngoingActivity(service)!!
        // The ongoing activity's status text carries the state's label and the current seconds.
        assertEquals("Before pull: 45", ongoing.status!!.getText(service, 0).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(ongoing.touchIntent).savedIntent.component!!.className)

        Thread.sleep(300)
        // The next tick reports 0 and Idle rather than −5, so reaching −5 resets the timer.
        service.timerSeconds = -5
        val atMinusFive = awaitTicks(2)[1]
        assertEquals(0, atMinusFive.getIntExtra("TIMER_SECONDS", -1))
        assertEquals(TimerState.Idle, atMinusFive.getSerializableExtra("TIMER_STATUS"))
        controller.destroy()
    }

    @Test
    fun stickyRestartWithoutIntentRunsAndResetReleasesTheLockItReplaces() {
        // Built with no intent, so onStartCommand receives a null intent, as on a sticky restart.
        val controller = Robolectric.buildService(TimerService::class.java).create().startCommand(0, 1)
        assertEquals(TimerService.NOTIFICATION_ID, shadowOf(controller.get()).lastForegroundNotificationId)

        val reset = Intent(application, TimerService::class.java).putExtra("STOPWATCH_ACTION", "RESET_ACTION")
        controller.withIntent(reset).startCommand(0, 2)
        val first = ShadowPowerManager.getLatestWakeLock()
        // withIntent keeps the reset intent, so this third start is a second RESET_ACTION, which
        // releases the first lock and takes a new one.
        controller.startCommand(0, 3)
        assertFalse(first.isHeld)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.destroy()
    }
}
