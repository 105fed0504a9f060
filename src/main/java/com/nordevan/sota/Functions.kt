/*
 * Extension helpers that start a fragment transaction, let the caller's lambda fill it in, then
 * commit it allowing state loss, from an activity or a fragment.
 */
package com.nordevan.sota

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

fun AppCompatActivity.withFragmentTransaction(f: (FragmentTransaction) -> Unit) {
    supportFragmentManager.beginTransaction().apply {
        f(this)
    }.commitAllowingStateLoss()
}

fun Fragment.withFragmentTransaction(f: (FragmentTransaction) -> Unit) {
    parentFragmentManager.beginTransaction().apply {
        f(this)
    }.commitAllowingStateLoss()
}
