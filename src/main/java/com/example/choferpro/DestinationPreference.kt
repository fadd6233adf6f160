/*
 * Marks a destination as wanted, to be avoided, or neither.
 */
package com.example.choferpro

enum class DestinationPreference {
    WANTED,
    AVOID,
    NEUTRAL
}
