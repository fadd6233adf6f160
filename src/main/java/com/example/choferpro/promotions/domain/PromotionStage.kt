/*
 * One promotion tier; construction fails on a blank id or non-positive trip count.
 */
package com.example.choferpro.promotions.domain

data class PromotionStage(
    val id: String,
    val requiredTrips: Int,
    val rewardLabel: String? = null
) {
    init {
        require(id.isNotBlank())
        require(requiredTrips > 0)
    }
}
