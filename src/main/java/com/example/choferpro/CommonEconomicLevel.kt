/*
 * Three grades, ordered from failing the minimum to reaching the desired threshold.
 */
package com.example.choferpro

enum class CommonEconomicLevel {
    BELOW_MINIMUM,
    MEETS_MINIMUM,
    MEETS_DESIRED,
}
