/*
 * Lists the two modes a promotion definition can run in.
 */
package com.example.choferpro.promotions.domain

enum class PromotionMode { REAL, GONG }
