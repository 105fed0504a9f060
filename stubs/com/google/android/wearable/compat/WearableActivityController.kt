// Stand-in for the watch's shared library class of this name (served by no registry; on a watch
// the system lends it to apps that ask for com.google.android.wearable). It has only what
// androidx.wear 1.3.0's AmbientModeSupport calls on the way through an activity's life, and keeps
// the callback it is given so that the watch's entering, updating and leaving ambient mode can be
// played through it. On the test class path only.
package com.google.android.wearable.compat

import android.app.Activity
import android.os.Bundle

@Suppress("UNUSED_PARAMETER")
class WearableActivityController(tag: String, activity: Activity, val callback: AmbientCallback) {

    init {
        latest = this
    }

    fun onCreate() {}

    /**
     * Empty here, whereas the watch's own class turns ambient support on for the activity.
     */
    fun setAmbientEnabled() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {}

    open class AmbientCallback {
        open fun onEnterAmbient(ambientDetails: Bundle?) {}

        open fun onUpdateAmbient() {}

        open fun onExitAmbient() {}
    }

    companion object {
        /** The controller of the activity attached last, which the watch would drive. */
        var latest: WearableActivityController? = null
    }
}
