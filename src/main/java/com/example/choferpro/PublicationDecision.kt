/*
 * Outcome of evaluate; commit is present only when reason is COMMIT.
 */
package com.example.choferpro

data class PublicationDecision(
    val reason: PublicationDecisionReason,
    val commit: PublicationCommit? = null,
)
