/*
 * Input to evaluate. By default a request is publishable, owned by DIDI, and allowed to refresh
 * the same appearance.
 */
package com.example.choferpro

data class PublicationRequest(
    val sessionEpoch: SessionEpoch,
    val sessionId: String,
    val evaluationId: Long?,
    val appearanceGeneration: Long,
    val economicSignature: String,
    val publishable: Boolean = true,
    val owner: PublicationOwner = PublicationOwner.DIDI,
    val allowSameAppearanceRefresh: Boolean = true,
)
