/*
 * Declares three states in the order RED, YELLOW, GREEN, so ordinals run 0 to 2.
 */
package com.example.choferpro

enum class EconomicState {
    RED,
    YELLOW,
    GREEN
}
