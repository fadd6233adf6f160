/*
 * Stores a set of CabaNeighborhood values in SharedPreferences as their enum names under one
 * string-set key, with typed read/save wrappers over the raw readIds/saveIds.
 */
package com.example.choferpro

import android.content.SharedPreferences

object DestinationZonePreferenceStore {
    const val PREF_TRUSTED_NEIGHBORHOODS = "destinosBarriosConfianza"

    fun readIds(prefs: SharedPreferences): Set<String> =
        prefs.getStringSet(PREF_TRUSTED_NEIGHBORHOODS, emptySet()) ?: emptySet()

    fun read(prefs: SharedPreferences): Set<CabaNeighborhood> =
        readIds(prefs).mapNotNull { id ->
            runCatching { CabaNeighborhood.valueOf(id) }.getOrNull()
        }.toSet()

    fun save(prefs: SharedPreferences, neighborhoods: Set<CabaNeighborhood>) {
        saveIds(prefs, neighborhoods.map { it.name }.toSet())
    }

    fun saveIds(prefs: SharedPreferences, zoneIds: Set<String>) {
        prefs.edit()
            .putStringSet(PREF_TRUSTED_NEIGHBORHOODS, zoneIds)
            .apply()
    }
}
