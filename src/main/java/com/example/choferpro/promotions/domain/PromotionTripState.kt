/*
 * Lifecycle stages of a tracked trip, with UNKNOWN as a fallback.
 */
package com.example.choferpro.promotions.domain

enum class PromotionTripState { SEEN, ACCEPTED, STARTED, FINISHED, UNKNOWN }
