/*
 * Declares six lifecycle states, with ordinals in declaration order.
 */
package com.example.choferpro

enum class AppearanceLifecycleState {
    NO_APPEARANCE,
    CANDIDATE,
    ACTIVE,
    ABSENCE_PENDING,
    ABSENT_CONFIRMED,
    INDETERMINATE
}
