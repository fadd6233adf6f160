/*
 * Bundles the observed OCR lines with their integer roiWidth and roiHeight values.
 */
package com.example.choferpro

data class UberOfferParserInput(
    val lines: List<UberOcrLineObservation>,
    val roiWidth: Int,
    val roiHeight: Int
)
