/*
 * The three verdicts a card detection pass can give.
 */
package com.example.choferpro

enum class CardCandidateResult {
    CARD_CANDIDATE,
    NO_CARD,
    INDETERMINATE
}
