// Stand-in for the device's part of Toast.makeText: a device gives an app that targets SDK 29 a
// toast whose view is a TextView with android.R.id.message holding the text, where Robolectric's
// own shadow gives none. Registered for every run in robolectric.properties.
package com.nordevan.sota.stubs

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@Implements(Toast::class)
class DeviceToastShadow : ShadowToast() {

    companion object {
        @Suppress("DEPRECATION")
        @JvmStatic
        @Implementation(methodName = "makeText")
        fun makeTextWithView(context: Context, text: CharSequence, duration: Int): Toast =
            Toast(context).apply {
                setText(text)
                setDuration(duration)
                // A bare TextView, whereas the platform inflates a toast layout that holds it,
                // with system styling.
                view = TextView(context).apply {
                    id = android.R.id.message
                    this.text = text
                }
            }
    }
}
