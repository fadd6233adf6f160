/*
 * Lists the evidence levels a promotion projection's confidence can carry.
 */
package com.example.choferpro.promotions.domain

enum class PromotionEvidence { OBSERVED, USER_CONFIRMED, PLATFORM_CONFIRMED }
