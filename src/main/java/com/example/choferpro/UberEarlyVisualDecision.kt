/*
 * Verdict from the early visual dedup: process the frame or skip it.
 */
package com.example.choferpro

enum class UberEarlyVisualDecision {
    PROCESS,
    SKIP,
}
