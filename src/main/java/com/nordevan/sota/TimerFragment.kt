/*
 * Displays a match timer whose state is kept by TimerService: the fragment sends action strings to
 * that service and redraws from the tick broadcasts it sends back. Creating the fragment resets
 * the service, and long presses send score or timeout actions. While resumed, the fragment asks
 * the service to move to the background and listens for STOPWATCH_TICK; on pause it stops
 * listening and moves the service to the foreground. Each tick stores the seconds and TimerState,
 * then render picks the visible face and splits the seconds across two number fields.
 */
package com.nordevan.sota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

class TimerFragment : Fragment() {
    /**
     * Created anew in each onResume and unregistered in onPause.
     */
    private lateinit var timeReceiver: BroadcastReceiver
    private lateinit var myApplication: MyApplication

    private lateinit var face1: LinearLayout
    private lateinit var face2: LinearLayout

    private lateinit var textViewTopNumber: TextView
    private lateinit var textViewBottomNumber: TextView
    private lateinit var buttonAddTimeout: Button

    /**
     * Stays Off until the first tick arrives; render is only called from the receiver.
     */
    private var timerState: TimerState = TimerState.Off

    private var displayTimerSeconds: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myApplication = requireActivity().application as MyApplication

        // Always reset on open
        val timerServiceIntent = Intent(context, TimerService::class.java)
        timerServiceIntent.putExtra(
            "STOPWATCH_ACTION",
            "RESET_ACTION"
        )
        // Sent from onCreate, so a reset happens each time the fragment is created, not on every
        // resume.
        myApplication.startForegroundService(timerServiceIntent)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sota, container, false)

        face1 = view.findViewById(R.id.linearLayoutFace1)
        face2 = view.findViewById(R.id.linearLayoutFace2)

        buttonAddTimeout = view.findViewById(R.id.buttonAddTimeout)
        textViewTopNumber = view.findViewById(R.id.textViewTopNumber)
        textViewBottomNumber = view.findViewById(R.id.textViewBottomNumber)

        // Only long presses trigger actions; returning true marks the long press as consumed.
        view.findViewById<Button>(R.id.buttonGoal).setOnLongClickListener {
            val timerServiceIntent = Intent(context, TimerService::class.java)
            timerServiceIntent.putExtra(
                "STOPWATCH_ACTION",
                "SCORE_ACTION"
            )
            myApplication.startForegroundService(timerServiceIntent)
            true
        }
        view.findViewById<Button>(R.id.buttonTimeout).setOnLongClickListener {
            val timerServiceIntent = Intent(context, TimerService::class.java)
            timerServiceIntent.putExtra(
                "STOPWATCH_ACTION",
                "TIMEOUT_ACTION"
            )
            myApplication.startForegroundService(timerServiceIntent)
            true
        }
        // Sends the same TIMEOUT_ACTION as the timeout button; render shows this button only in
        // the BeforePull state.
        view.findViewById<Button>(R.id.buttonAddTimeout).setOnLongClickListener {
            val timerServiceIntent = Intent(context, TimerService::class.java)
            timerServiceIntent.putExtra(
                "STOPWATCH_ACTION",
                "TIMEOUT_ACTION"
            )
            myApplication.startForegroundService(timerServiceIntent)
            true
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Tick delivery stops before the service is moved to the foreground, so no render runs
        // while paused.
        myApplication.unregisterReceiver(timeReceiver)
        moveToForeground()
    }

    override fun onResume() {
        super.onResume()
        moveToBackground()
        val filter = IntentFilter()
        filter.addAction("STOPWATCH_TICK")

        timeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    displayTimerSeconds = intent.getIntExtra("TIMER_SECONDS", 0)
                    // The typed getSerializableExtra overload exists from API 33; older versions
                    // use the untyped call and the cast below. In both branches !! throws if a
                    // tick lacks TIMER_STATUS.
                    timerState = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getSerializableExtra("TIMER_STATUS", TimerState::class.java)!!
                    } else{
                        intent.getSerializableExtra("TIMER_STATUS")!!
                    } as TimerState

                    render()
                }
            }
        }

        myApplication.registerReceiver(timeReceiver, filter)
    }

    private fun render() {
        // View changes must run on the main thread, so the update is posted there.
        requireActivity().runOnUiThread {
            // STATE 1
            if (timerState == TimerState.Idle) {
                face1.visibility = View.VISIBLE // idle state
            } else {
                face1.visibility = View.GONE
            }

            // STATE 2
            if (timerState == TimerState.TimeoutBetweenPoints || timerState == TimerState.TimeoutDuringPoint || timerState == TimerState.BeforePull) {
                face2.visibility = View.VISIBLE
            } else {
                face2.visibility = View.GONE
            }

            if (timerState == TimerState.BeforePull) {
                buttonAddTimeout.visibility = View.VISIBLE
            } else {
                buttonAddTimeout.visibility = View.GONE
            }

            // Example: 70 seconds in BeforePull shows top "55" and bottom "15"; 9 seconds shows
            // "00" and "09". padStart only pads to two digits, so a top value of 100 or more shows
            // three.
            if (timerState == TimerState.BeforePull || timerState == TimerState.TimeoutBetweenPoints) {
                if (displayTimerSeconds > 15) {
                    // more than 15 seconds
                    textViewTopNumber.text = (displayTimerSeconds - 15).toString().padStart(2, '0')
                    textViewBottomNumber.text = "15"
                } else {
                    // 15 seconds or less
                    textViewTopNumber.text = "00"
                    textViewBottomNumber.text = (displayTimerSeconds).toString().padStart(2, '0')
                }
            } else if (timerState == TimerState.TimeoutDuringPoint) {
                // Same split with 20 as the bottom value: 75 seconds shows "55" and "20". In
                // states not matched here the number fields keep their previous text.
                if (displayTimerSeconds > 20) {
                    // more than 20 seconds
                    textViewTopNumber.text = (displayTimerSeconds - 20).toString().padStart(2, '0')
                    textViewBottomNumber.text = "20"
                } else {
                    // 20 seconds or less
                    textViewTopNumber.text = "00"
                    textViewBottomNumber.text = (displayTimerSeconds).toString().padStart(2, '0')
                }
            }

        }
    }

    /**
     * Paired with moveToBackground: this one is sent from onPause, the other from onResume.
     */
    private fun moveToForeground() {
        val timerServiceIntent = Intent(context, TimerService::class.java)
        timerServiceIntent.putExtra(
            "STOPWATCH_ACTION",
            "MOVE_TO_FOREGROUND"
        )
        myApplication.startForegroundService(timerServiceIntent)
    }

    private fun moveToBackground() {
        val timerServiceIntent = Intent(context, TimerService::class.java)
        timerServiceIntent.putExtra(
            "STOPWATCH_ACTION",
            "MOVE_TO_BACKGROUND"
        )
        myApplication.startForegroundService(timerServiceIntent)
    }
}
