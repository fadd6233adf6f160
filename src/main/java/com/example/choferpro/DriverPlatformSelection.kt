/*
 * Stores the chosen driver platform by name in the private ChoferProPrefs preferences under
 * PREF_KEY; load returns DIDI when nothing or an unrecognised name is stored.
 */
package com.example.choferpro

import android.content.Context

object DriverPlatformSelection {
    const val PREF_KEY = "b1SelectedPlatform"

    fun load(context: Context): DriverPlatform {
        val prefs = context.getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)
        return DriverPlatform.fromStored(prefs.getString(PREF_KEY, DriverPlatform.DIDI.name))
    }

    fun save(context: Context, platform: DriverPlatform) {
        context.getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY, platform.name)
            .apply()
    }
}
