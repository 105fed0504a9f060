/*
 * Robolectric tests of TimerFragment that play the system's part: each start intent the screen
 * sends is taken from the application's record of started services and handed to one TimerService
 * built here. Before each test the timer screen is shown by calling redirect directly, which skips
 * the splash wait. A test can set the service's timerState and timerSeconds directly and then hand
 * on an intent to see how the service reacts or how the screen renders. Intents must be taken in
 * the order the screen sent them.
 */
package com.nordevan.sota

import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TimerFragmentTest {

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var activityController: ActivityController<MainActivity>
    /**
     * Lazy, so one service is created on first use and every intent in a test reaches the same
     * instance and its state.
     */
    private val serviceController by lazy { Robolectric.buildService(TimerService::class.java).create() }

    @Before
    fun showTimerScreen() {
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activityController.get().redirect()
        // Idling runs the fragment transaction that redirect posted, so the timer views exist
        // before any test looks them up.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(id: Int): View = activityController.get().findViewById(id)

    private fun nextAction(expected: String): Intent {
        // Each call consumes the oldest unread start intent, so a wrong order shows up as an
        // action mismatch here.
        val intent = shadowOf(application).nextStartedService
        assertEquals(expected, intent.getStringExtra("STOPWATCH_ACTION"))
        return intent
    }

    /** Does the system's part: hands a start intent that the screen sent to the service. */
    private fun handOn(intent: Intent): TimerService {
        serviceController.withIntent(intent).startCommand(0, 0)
        // Idling delivers what the service broadcast, so the screen has rendered before the caller
        // makes its checks.
        shadowOf(Looper.getMainLooper()).idle()
        return serviceController.get()
    }

    private fun longPress(id: Int, expectedAction: String): TimerService {
        // Starts recorded earlier, such as INITIALIZE, RESET_ACTION and MOVE_TO_BACKGROUND from
        // setup, are cleared so that the next one is the press's own intent.
        shadowOf(application).clearStartedServices()
        view(id).performLongClick()
        return handOn(nextAction(expectedAction))
    }

    @Test
    fun longPressOnGoalStartsTheCountBeforePull() {
        val service = longPress(R.id.buttonGoal, "SCORE_ACTION")

        assertEquals(TimerState.BeforePull, service.timerState)
        assertEquals(85, service.timerSeconds)
        val vibrator = application.getSystemService(VibratorManager::class.java).defaultVibrator
        // The pattern reads as a 0 ms delay followed by a single 2000 ms pulse.
        assertArrayEquals(longArrayOf(0, 2000), shadowOf(vibrator).pattern)
    }

    @Test
    fun longPressOnTimeoutStartsATimeoutAndAddTimeoutExtendsTheCountBeforePull() {
        val service = longPress(R.id.buttonTimeout, "TIMEOUT_ACTION")
        assertEquals(TimerState.TimeoutDuringPoint, service.timerState)
        assertEquals(90, service.timerSeconds)

        // From BeforePull the same TIMEOUT_ACTION gives TimeoutBetweenPoints and 100 s, not the
        // TimeoutDuringPoint and 90 s seen before.
        service.timerState = TimerState.BeforePull
        service.timerSeconds = 30
        longPress(R.id.buttonAddTimeout, "TIMEOUT_ACTION")
        assertEquals(TimerState.TimeoutBetweenPoints, service.timerState)
        assertEquals(100, service.timerSeconds)
    }

    @Test
    fun screenResetsWhenCreatedAsksForATickWhenResumedAndRendersEachState() {
        // Setup sent INITIALIZE, RESET_ACTION and MOVE_TO_BACKGROUND in that order; INITIALIZE is
        // skipped and the reset is handed on, which takes the wake lock.
        nextAction("INITIALIZE")
        handOn(nextAction("RESET_ACTION"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Handing this intent on again makes the service broadcast its current state, so tick sets
        // a state and then has the screen render it.
        val moveToBackground = nextAction("MOVE_TO_BACKGROUND")
        fun tick(state: TimerState, seconds: Int) {
            serviceController.get().timerState = state
            serviceController.get().timerSeconds = seconds
            handOn(moveToBackground)
        }
        fun shown(id: Int) = view(id).visibility == View.VISIBLE
        fun text(id: Int) = (view(id) as TextView).text.toString()

        tick(TimerState.Idle, 0)
        assertEquals(listOf(true, false), listOf(shown(R.id.linearLayoutFace1), shown(R.id.linearLayoutFace2)))

        tick(TimerState.BeforePull, 47)
        assertEquals(listOf(false, true, true), listOf(shown(R.id.linearLayoutFace1), shown(R.id.linearLayoutFace2), shown(R.id.buttonAddTimeout)))
        // Top and bottom add up to the 47 seconds: 32 + 15 before the pull, 27 + 20 during a
        // timeout.
        assertEquals(listOf("32", "15"), listOf(text(R.id.textViewTopNumber), text(R.id.textViewBottomNumber)))

        tick(TimerState.TimeoutDuringPoint, 47)
        assertEquals(false, shown(R.id.buttonAddTimeout))
        assertEquals(listOf("27", "20"), listOf(text(R.id.textViewTopNumber), text(R.id.textViewBottomNumber)))

        // Pausing the screen sends MOVE_TO_FOREGROUND, which must be the next recorded start.
        activityController.pause()
        nextAction("MOVE_TO_FOREGROUND")
    }
}
