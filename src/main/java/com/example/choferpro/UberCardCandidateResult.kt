/*
 * Detector verdict; INDETERMINATE covers invalid input and partial evidence.
 */
package com.example.choferpro

enum class UberCardCandidateResult { CARD, NO_CARD, INDETERMINATE }
