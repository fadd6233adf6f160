/*
 * Wraps a legacy parse result: the normalized offer, or null.
 */
package com.example.choferpro

data class UberLegacyParserResult(
    val offer: OfertaNormalizada?,
)
