/*
 * Defines three fixed outcomes, used as a closed set of values for input-cleaning results.
 */
package com.example.choferpro

enum class CleanInputAction {
    HIDE_REQUIRED,
    ALREADY_HIDDEN,
    REJECTED
}
