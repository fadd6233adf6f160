/*
 * Holds an image's size and its colour-coverage measurements; the body and radar coverage fields
 * default to 0.0 when not supplied.
 */
package com.example.choferpro

data class UberVisualFeatures(
    val width: Int,
    val height: Int,
    val maxBlueRowCoverage: Double,
    val blueBandCoverage: Double,
    val blueBandCenterY: Double,
    val neutralPanelCoverage: Double,
    val panelRowCoverage: Double,
    val bodyBlueCoverage: Double = 0.0,
    val radarCtaLightCoverage: Double = 0.0,
    val radarBodyDarkCoverage: Double = 0.0,
    val radarBodyLightCoverage: Double = 0.0
)
