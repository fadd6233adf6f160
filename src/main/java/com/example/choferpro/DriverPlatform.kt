/*
 * Lists the driver platforms; an unknown or null stored name falls back to DIDI.
 */
package com.example.choferpro

enum class DriverPlatform {
    DIDI,
    UBER;

    companion object {
        fun fromStored(value: String?): DriverPlatform {
            return entries.firstOrNull { it.name == value } ?: DIDI
        }
    }
}
