/*
 * printScreen walks the view tree depth first and prints the text of each visible field, button
 * and text view. An invisible view hides its whole subtree.
 */
package com.example.choferpro.example

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.example.choferpro.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command. It plays the phone's part and no more: it creates the manifest's
 * providers as Android does before the app runs, launches MainActivity from the launcher and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ChoferProExample {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("==== ChoferPro: what the screen shows ====")
        printScreen(activity.window.decorView)
    }

    private fun printScreen(view: View) {
        if (view.visibility != View.VISIBLE) return
        // EditText and Button are both TextView subclasses, so they must be matched before the
        // TextView branch. An empty field prints its hint instead.
        when (view) {
            is EditText -> println("[campo] ${view.text.ifEmpty { view.hint ?: "" }}")
            is Button -> println("[botón] ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println(view.text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printScreen(view.getChildAt(i))
    }
}
