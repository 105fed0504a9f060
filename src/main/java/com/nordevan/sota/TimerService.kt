/*
 * Runs a foreground countdown for a game clock, driven by command intents whose STOPWATCH_ACTION
 * extra onStartCommand switches on while holding the service's lock. INITIALIZE starts a
 * one-second repeating task on the Timer thread that takes the same lock, renews a partial wake
 * lock when needed, refreshes the ongoing notification, vibrates at fixed second marks, broadcasts
 * the seconds and state, then counts timerSeconds down. SCORE_ACTION and TIMEOUT_ACTION set the
 * timerState and timerSeconds that those ticks then consume. onCreate must run first, since the
 * other methods rely on the system services it stores in lateinit fields.
 */
package com.nordevan.sota

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.wear.ongoing.OngoingActivity
import androidx.wear.ongoing.Status

import java.util.Timer
import java.util.TimerTask

class TimerService : Service() {

    private lateinit var vibrator: Vibrator
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationChannel: NotificationChannel

    private lateinit var powerManager: PowerManager
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Each INITIALIZE command schedules another task on this one Timer, and every scheduled task
     * decrements timerSeconds once per second.
     */
    private var stopwatchTimer: Timer = Timer()

    /**
     * Written both by onStartCommand on the main thread and by the tick task on the Timer thread,
     * each holding the service's lock.
     */
    var timerState =  TimerState.Idle
    /**
     * Counts down by one per tick and goes below zero; the tick broadcast clamps it to 0, while
     * MOVE_TO_BACKGROUND sends it unclamped.
     */
    var timerSeconds = 0

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NotificationManager::class.java)
        createChannel()

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // From API 31 the default vibrator is taken from VibratorManager; older releases use the
        // deprecated VIBRATOR_SERVICE lookup.
        vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = baseContext.getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var appContext: Context? = null

    /**
     * Locks the service instance, the same monitor the tick task takes, so a command and a tick
     * never interleave their reads and writes of timerState and timerSeconds.
     */
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        appContext = this.baseContext

        // A sticky restart brings a null intent, and with it no action.
        val action = intent?.getStringExtra(STOPWATCH_ACTION)

        Log.d("TimerService", "onStartCommand Action: $action")

        Log.d("TimerService", "moveToForeground")
        // Runs for every command before the action is handled, including sticky restarts that
        // carry no action.
        startForeground(NOTIFICATION_ID, buildNotification("moveToForeground"))

        when (action) {
            INITIALIZE -> {
                // Zero delay and a 1000 ms period: the first tick runs at once; being fixed-rate,
                // ticks that run late are caught up back to back.
                stopwatchTimer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // The qualified this locks the service rather than the TimerTask, matching
                        // the @Synchronized onStartCommand.
                        synchronized(this@TimerService) {

                            Log.d("TimerService", "Timer Tick")
                            // Re-acquire the wake lock if it was never taken or has expired
                            if (wakeLock == null || !wakeLock!!.isHeld) {
                                Log.d("TimerService", "WakeLock Lost!!!")
                                wakeLock = powerManager.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK,
                                    "Observers::WakelockTag"
                                )
                                // The lock times out after 10,800,000 ms; once it expires isHeld
                                // turns false and the next tick creates a new one.
                                wakeLock!!.acquire(3 * 60 * 60 * 1000L /*3 hours*/)
                            }

                            val tickIntent = Intent()
                            tickIntent.action = STOPWATCH_TICK

                            // Both pre-pull states share the same label and vibration marks.
                            if (timerState == TimerState.BeforePull || timerState == TimerState.TimeoutBetweenPoints) {
                                updateNotification("Before pull: $timerSeconds")

                                // Checked after the notification shows -5; the tick still
                                // decrements to -6, so from the next tick on the final branch
                                // shows "Current point".
                                if (timerSeconds == -5) {
                                    timerState =  TimerState.Idle
                                }

                                // Each pattern starts with 0 ms off, then alternates on and off
                                // times: three 200 ms pulses at 45, two at 35, one at 25, and a 2
                                // s buzz at 15.
                                if (timerSeconds == 45) {
                                    vibrate(longArrayOf(0, 200, 100, 200, 100, 200))
                                } else if (timerSeconds == 35) {
                                    vibrate(longArrayOf(0, 200, 100, 200))
                                } else if (timerSeconds == 25) {
                                    vibrate(longArrayOf(0, 200))
                                } else if (timerSeconds == 15) {
                                    vibrate(longArrayOf(0, 2000))
                                }
                            } else if (timerState == TimerState.TimeoutDuringPoint) {
                                   // Same marks and Idle cut-off as above, with a timeout label.
                                   updateNotification("Timeout: $timerSeconds")
                               
                                if (timerSeconds == -5) {
                                    timerState =  TimerState.Idle
                                }

                                if (timerSeconds == 45) {
                                    vibrate(longArrayOf(0, 200, 100, 200, 100, 200))
                                } else if (timerSeconds == 35) {
                                    vibrate(longArrayOf(0, 200, 100, 200))
                                } else if (timerSeconds == 25) {
                                    vibrate(longArrayOf(0, 200))
                                } else if (timerSeconds == 15) {
                                    vibrate(longArrayOf(0, 2000))
                                }
                            } else {
                                updateNotification("Current point")
                            }

                            // Receivers never see a negative count; the enum state travels as a
                            // Serializable extra.
                            tickIntent.putExtra(TIMER_SECONDS, Math.max(timerSeconds, 0))
                            tickIntent.putExtra(TIMER_STATE, timerState)
                            sendBroadcast(tickIntent)

                            // Decrement comes after the broadcast, so a tick that starts at 85
                            // reports 85 and leaves 84.
                            timerSeconds--
                        }
                    }
                }, 0, 1000)
            }
            // moveToForeground only writes a log line; the foreground call above has already run.
            MOVE_TO_FOREGROUND -> moveToForeground()
            MOVE_TO_BACKGROUND -> {
                val tickIntent = Intent()
                tickIntent.action = STOPWATCH_TICK
                tickIntent.putExtra(TIMER_SECONDS, timerSeconds)
                tickIntent.putExtra(TIMER_STATE, timerState)
                sendBroadcast(tickIntent)
            }
            // Only swaps the held wake lock for a fresh one; timerSeconds and timerState are left
            // unchanged.
            RESET_ACTION -> {
                // powerManager is lateinit, so the check guards the newWakeLock call below.
                if (::powerManager.isInitialized) {
                    if (wakeLock?.isHeld == true) {
                        wakeLock?.release()
                    }
                    wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "Observers::WakelockTag"
                    )
                    wakeLock!!.acquire(3 * 60 * 60 * 1000L /*3 hours*/)
                }
            }
            // From 85 the marks at 45, 35, 25 and 15 fire 40, 50, 60 and 70 ticks later, and the
            // state returns to Idle on the 90th tick, at -5.
            SCORE_ACTION -> {
                vibrate(longArrayOf(0, 2000))
                timerState = TimerState.BeforePull
                timerSeconds = 85
            }
            // In BeforePull the remaining count is extended, so 30 seconds left becomes 100 in
            // TimeoutBetweenPoints; any other state, including TimeoutBetweenPoints, restarts at
            // 90 in TimeoutDuringPoint.
            TIMEOUT_ACTION -> {
                vibrate(longArrayOf(0, 2000))

                if (timerState == TimerState.BeforePull) {
                    timerState = TimerState.TimeoutBetweenPoints
                    timerSeconds += 70
                } else {
                    timerState = TimerState.TimeoutDuringPoint
                    timerSeconds = 90
                }
            }
        }
        return START_STICKY
    }

    /**
     * A repeat index of -1 plays the waveform once.
     */
    private fun vibrate(pattern: LongArray) {
        @Suppress("DEPRECATION")
        vibrator.vibrate(
            VibrationEffect.createWaveform(pattern, -1)
        )
    }

    /**
     * Releases only a held wake lock, and cancels the Timer, which then accepts no new tasks.
     */
    override fun onDestroy() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }

        stopwatchTimer .cancel()

        if (::notificationManager.isInitialized) {
            notificationManager.deleteNotificationChannel(notificationChannel.id)
        }
        super.onDestroy()
    }

    private fun createChannel() {
        // IMPORTANCE_HIGH with a null sound keeps the channel prominent while the per-second
        // updates stay silent.
        notificationChannel = NotificationChannel(
            CHANNEL_ID,
            "Observer Timer",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(null, null)
            setShowBadge(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * The text becomes the wear ongoing activity's status; apply writes the ongoing-activity data
     * into the builder, so it must run before builder.build().
     */
    private fun buildNotification(ongoing: String): Notification {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Observer Timer Running")
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                //Category for what kind of app we are
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
                //Visibility of the notification in different surfaces of the app
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                //Priority of the notification
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Tapping the ongoing activity opens MainActivity.
        val touchIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val ongoingActivityStatus = Status.Builder()
            .addTemplate(ongoing)
            .build()

        val ongoingActivity =
            OngoingActivity.Builder(applicationContext, NOTIFICATION_ID, builder)
                .setAnimatedIcon(R.drawable.animated_walk)
                .setStaticIcon(R.drawable.ic_walk)
                .setTouchIntent(touchIntent)
                .setStatus(ongoingActivityStatus)
                .build()

        ongoingActivity.apply(applicationContext)

        return builder.build()
    }

    /**
     * Rebuilds and reposts the notification under the foreground ID on every tick; exceptions are
     * logged and swallowed because one escaping a TimerTask would end the Timer thread and stop
     * all ticks.
     */
    private fun updateNotification(ongoing: String) {
        Log.d("Ongoing Notification", ongoing)
        try {
            val notification = buildNotification(ongoing)
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (ex: Exception) {
            Log.d("TimerService", "Notification exception: $ex")
        }
    }

    private fun moveToForeground() {
        Log.d("TimerService", "moveToForeground")
    }

    private fun moveToBackground() {
        Log.d("TimerService", "moveToBackground")
    }

    companion object {
        const val MOVE_TO_FOREGROUND = "MOVE_TO_FOREGROUND"
        const val MOVE_TO_BACKGROUND = "MOVE_TO_BACKGROUND"
        const val STOPWATCH_ACTION = "STOPWATCH_ACTION"
        const val RESET_ACTION = "RESET_ACTION"
        const val TIMEOUT_ACTION = "TIMEOUT_ACTION"
        const val SCORE_ACTION = "SCORE_ACTION"
        const val STOPWATCH_TICK = "STOPWATCH_TICK"
        const val INITIALIZE = "INITIALIZE"
        const val TIMER_SECONDS = "TIMER_SECONDS"
        /**
         * The key's value differs from the constant's name, so receivers must read it through this
         * constant.
         */
        const val TIMER_STATE = "TIMER_STATUS"

        const val CHANNEL_ID = "Observers_Notifications"
        /**
         * Shared by startForeground and updateNotification so each update replaces the foreground
         * notification.
         */
        const val NOTIFICATION_ID = 1337
    }
}
