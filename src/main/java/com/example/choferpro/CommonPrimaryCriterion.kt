/*
 * Chooses whether the decision is graded per kilometre or per hour.
 */
package com.example.choferpro

enum class CommonPrimaryCriterion {
    KM,
    HOUR,
}
