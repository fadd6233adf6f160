/*
 * Lists the roles that a piece of recognized text can be tagged with.
 */
package com.example.choferpro

enum class UberOcrCandidateKind {
    PRICE,
    TIME,
    DISTANCE,
    CATEGORY,
    CTA,
    POSSIBLE_BONUS
}
