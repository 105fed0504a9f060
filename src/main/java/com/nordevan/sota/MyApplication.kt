/*
 * Application subclass whose one helper asks the input method service to hide the soft keyboard
 * for whichever window a given view belongs to.
 */
package com.nordevan.sota

import android.app.Application
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class MyApplication : Application() {

    /**
     * Hides the soft keyboard from the given view's window; with no view there is no window to
     * hide it from.
     */
    fun hideKeyboard(view: View?) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 set no condition on hiding, so the keyboard goes whether it was shown implicitly
        // or explicitly.
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
