/*
 * Receives ambient enter, update and exit events and only logs each one under the "Ambient" tag,
 * with no change to the display.
 */
package com.nordevan.sota

import android.os.Bundle
import android.util.Log
import androidx.wear.ambient.AmbientModeSupport

class MyAmbientCallback : AmbientModeSupport.AmbientCallback() {

    override fun onEnterAmbient(ambientDetails: Bundle?) {
        Log.d("Ambient", "Entering ambient mode!")
    }

    override fun onUpdateAmbient() {
        Log.d("Ambient", "Updating the content!")
    }

    override fun onExitAmbient() {
        Log.d("Ambient", "Exiting ambient mode!")
    }
}
