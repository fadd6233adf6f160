/*
 * Immutable record of an approved publication, carrying its session, appearance and owner.
 */
package com.example.choferpro

data class PublicationCommit(
    val sessionEpoch: SessionEpoch,
    val sessionId: String,
    val evaluationId: Long?,
    val appearanceGeneration: Long,
    val economicSignature: String,
    val owner: PublicationOwner,
)
