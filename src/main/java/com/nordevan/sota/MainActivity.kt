/*
 * Shows a splash layout, starts TimerService with an INITIALIZE request, and after three seconds
 * swaps in the main layout that holds a TimerFragment. On each resume it shows a toast if
 * background or battery settings may stop the timer. onDestroy stops the service, and
 * getAmbientCallback supplies the ambient callbacks.
 */
package com.nordevan.sota

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.wear.ambient.AmbientModeSupport
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), AmbientModeSupport.AmbientCallbackProvider {

    /**
     * Assigned only when the fingerprint lacks "generic", so on other builds it stays
     * uninitialized and reading it would throw.
     */
    private lateinit var ambientController: AmbientModeSupport.AmbientController
    private lateinit var myApplication: MyApplication

    private var timerFragment = TimerFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Builds whose fingerprint contains "generic" keep the screen on instead of attaching
        // ambient support.
        if (Build.FINGERPRINT.contains("generic")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            ambientController = AmbientModeSupport.attach(this)
        }

        // Throws ClassCastException if the running application is not a MyApplication.
        myApplication = application as MyApplication

        val intent = Intent(this, TimerService::class.java)
        // Tags the start request with STOPWATCH_ACTION set to INITIALIZE.
        intent.putExtra("STOPWATCH_ACTION", "INITIALIZE")
        myApplication.startForegroundService(intent)

        setContentView(R.layout.splash)

        findViewById<TextView>(R.id.textVersion).text = "SOTA\r\n1.0.0"
        // Waits 3000 ms off the UI thread so the splash stays visible, then hands over to
        // redirect.
        CoroutineScope(Dispatchers.IO).launch {
            delay(TimeUnit.SECONDS.toMillis(3))
            // CoroutineScope is tied to a different (IO) thread than the main UI thread
            withContext(Dispatchers.Main) {
                redirect()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("MainActivity", "onPause")
    }

    override fun onResume() {
        super.onResume()
        Log.d("MainActivity", "onResume")
        myApplication.hideKeyboard(null)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // From API 28 the check uses the per-app background restriction. Older versions warn only
        // when power-save mode is on and the app is not exempt from battery optimizations.
        if (Build.VERSION.SDK_INT >= 28) {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (am.isBackgroundRestricted) {
                showToast("You must turn on Allow Background Activity")
            }
        } else if (powerManager.isPowerSaveMode && !powerManager.isIgnoringBatteryOptimizations(
                packageName
            )
        ) {
            showToast("Battery saver is on! Timer will not function correctly!")
        }
    }

    override fun onDestroy() {
        val intent = Intent(this, TimerService::class.java)
        myApplication.stopService(intent)
        super.onDestroy()
    }

    private fun showToast(message: String, duration: Int = Toast.LENGTH_LONG) {
        // Restyles the toast's message TextView with white 24 sp text, centred vertically and
        // stretched across the width.
        val toast = Toast.makeText(this@MainActivity, message, duration).apply {
            val textView = view!!.findViewById<TextView>(android.R.id.message)
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            textView.textSize = 24f
            setGravity(
                Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL,
                0,
                0
            )
        }
        toast.show()
    }

    /**
     * Returns a new callback on each call.
     */
    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback = MyAmbientCallback()

    /**
     * Replaces the splash with R.layout.main, then puts timerFragment into R.id.mainFragment with
     * a slide animation. It must run on the main thread, which is why onCreate switches to
     * Dispatchers.Main first.
     */
    fun redirect() {
        setContentView(R.layout.main)
        withFragmentTransaction {
            it.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
            it.replace(
                R.id.mainFragment,
                timerFragment,
                "TimerFragmentTag"
            )
        }
    }

}
