package com.example.choferpro

import android.content.Context

object B1PlatformSelection {
    const val PREF_KEY = "b1SelectedPlatform"

    /**
     * A missing preference also yields DIDI. The enum name is stored, so renaming a constant
     * resets the selection.
     */
    fun load(context: Context): B1Platform {
        val prefs = context.getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)
        return B1Platform.fromStored(prefs.getString(PREF_KEY, B1Platform.DIDI.name))
    }

    fun save(context: Context, platform: B1Platform) {
        context.getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY, platform.name)
            .apply()
    }
}
