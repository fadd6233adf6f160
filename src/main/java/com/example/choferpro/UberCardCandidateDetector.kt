/*
 * Classifies a screenshot bitmap as showing a card, showing none, or undecided, using coarse
 * colour statistics. inspect samples a sparse grid inside the capture region. It counts blue
 * call-to-action pixels per row, plus neutral, light and dark greys in fixed vertical bands, and
 * folds these into a features record. detect then applies threshold rules to that record, and it
 * can also be called directly with precomputed features. The object keeps no state between calls.
 */
package com.example.choferpro

import android.graphics.Bitmap
import android.graphics.Color

object UberCardCandidateDetector {

    /**
     * Stride in pixels for both rows and columns, so roughly one pixel in 64 is read.
     */
    private const val SAMPLE_STEP = 8
    /**
     * Thresholds for isBlueCta; a pixel counts as blue only when all four tests pass.
     */
    private const val BLUE_MIN = 140
    private const val BLUE_RED_RATIO = 1.35
    private const val BLUE_GREEN_RATIO = 1.08
    private const val BLUE_DELTA = 45

    fun inspect(bitmap: Bitmap): UberCardCandidateObservation {
        // A recycled or empty bitmap is reported before any pixel read, because getPixels throws
        // on a recycled bitmap.
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) {
            return observation(UberCardCandidateResult.INDETERMINATE, 0, "INVALID_BITMAP", UberVisualFeatures(0, 0, 0.0, 0.0, 0.0, 0.0, 0.0))
        }
        // The region is in pixel coordinates for this bitmap size and must lie inside it, since
        // getPixels throws on out-of-bounds reads.
        val roi = UberCaptureRegionPolicy.pixels(bitmap.width, bitmap.height)
        if (roi.width() <= 0 || roi.height() <= 0) {
            return observation(UberCardCandidateResult.INDETERMINATE, 0, "INVALID_ROI", UberVisualFeatures(bitmap.width, bitmap.height, 0.0, 0.0, 0.0, 0.0, 0.0))
        }

        var totalStrongNeutralPixels = 0
        var totalNeutralSamples = 0
        var totalRadarCtaLightSamples = 0
        var totalRadarCtaSamples = 0
        var totalRadarBodyDarkSamples = 0
        var totalRadarBodyLightSamples = 0
        var totalRadarBodySamples = 0
        val rowCoverage = mutableListOf<Pair<Double, Double>>()
        // The neutral band spans 45% to 86% of full height, clipped to the region; for a height of
        // 2000 that is rows 900 to 1720.
        val panelTop = (bitmap.height * 0.45f).toInt().coerceAtLeast(roi.top)
        val panelBottom = (bitmap.height * 0.86f).toInt().coerceAtMost(roi.bottom)
        // One region-wide buffer is reused for every sampled row.
        val row = IntArray(roi.width())

        // Only every SAMPLE_STEP-th row and column of the region is inspected.
        for (y in roi.top until roi.bottom step SAMPLE_STEP) {
            bitmap.getPixels(row, 0, roi.width(), roi.left, y, roi.width(), 1)
            var blueCount = 0
            var sampled = 0
            // For a region 1000 pixels wide this visits indices 0 to 992, which is 125 samples.
            for (index in row.indices step SAMPLE_STEP) {
                sampled++
                val color = row[index]
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                val max = maxOf(red, green, blue)
                val min = minOf(red, green, blue)
                if (isBlueCta(red, green, blue)) blueCount++
                if (y in panelTop until panelBottom) {
                    // A sample counts as neutral when its channel spread is at most 48 or its
                    // brightest channel is below 82.
                    totalNeutralSamples++
                    if (max - min <= 48 || max < 82) totalStrongNeutralPixels++
                }
                // Light grey means a spread of at most 55 with every channel above 165; dark grey
                // means a spread of at most 55 with every channel below 105.
                val radarLight = max - min <= 55 && min > 165
                val radarDark = max - min <= 55 && max < 105
                // Fractions are of full bitmap height, not region height. The CTA band (0.78 to
                // 0.91) and the body band (0.50 to 0.82) overlap, so samples between 0.78 and 0.82
                // count toward both.
                val verticalFraction = y.toDouble() / bitmap.height
                if (verticalFraction in 0.78..0.91) {
                    totalRadarCtaSamples++
                    if (radarLight) totalRadarCtaLightSamples++
                }
                if (verticalFraction in 0.50..0.82) {
                    totalRadarBodySamples++
                    if (radarDark) totalRadarBodyDarkSamples++
                    if (radarLight) totalRadarBodyLightSamples++
                }
            }
            // Records the row position and its blue share; for example, 50 blue of 125 samples
            // gives 0.4.
            rowCoverage += (y.toDouble() / bitmap.height) to (blueCount.toDouble() / sampled.coerceAtLeast(1))
        }

        // If no row was sampled, the fallback gives a maximum coverage of 0.0.
        val bestRow = rowCoverage.maxByOrNull { it.second } ?: (0.0 to 0.0)
        // Rows that are at least 42% blue form the stable band, and stableCoverage is their share
        // of all sampled rows.
        val stableRows = rowCoverage.filter { it.second >= 0.42 }
        val stableCoverage = if (rowCoverage.isEmpty()) 0.0 else stableRows.size.toDouble() / rowCoverage.size
        // The average of an empty list is NaN, so with no stable rows the centre becomes 0.0, and
        // positionedCta then fails.
        val stableCenter = stableRows.map { it.first }.average().takeIf { it.isFinite() } ?: 0.0
        val panelTransitionRows = rowCoverage.filter { it.first in 0.48..0.82 }
        // Averages the non-blue share of the rows between 48% and 82% height.
        val panelRowCoverage = if (panelTransitionRows.isEmpty()) 0.0 else panelTransitionRows.map { 1.0 - it.second }.average()
        val bodyRows = rowCoverage.filter { it.first in 0.50..0.82 }
        // Share of body rows with at least 2% blue samples; for example, 3 of 20 rows gives 0.15.
        val bodyBlueCoverage = if (bodyRows.isEmpty()) 0.0 else bodyRows.count { it.second >= 0.02 }.toDouble() / bodyRows.size

        // Each ratio divides by a count of at least 1, so a band with no samples yields 0.0
        // instead of NaN.
        val features = UberVisualFeatures(
            width = bitmap.width,
            height = bitmap.height,
            maxBlueRowCoverage = bestRow.second,
            blueBandCoverage = stableCoverage,
            blueBandCenterY = stableCenter,
            neutralPanelCoverage = totalStrongNeutralPixels.toDouble() / totalNeutralSamples.coerceAtLeast(1),
            panelRowCoverage = panelRowCoverage,
            bodyBlueCoverage = bodyBlueCoverage,
            radarCtaLightCoverage = totalRadarCtaLightSamples.toDouble() / totalRadarCtaSamples.coerceAtLeast(1),
            radarBodyDarkCoverage = totalRadarBodyDarkSamples.toDouble() / totalRadarBodySamples.coerceAtLeast(1),
            radarBodyLightCoverage = totalRadarBodyLightSamples.toDouble() / totalRadarBodySamples.coerceAtLeast(1)
        )
        return detect(features)
    }

    fun detect(features: UberVisualFeatures): UberCardCandidateObservation {
        // detect needs no bitmap, and it rejects features whose width or height is zero or less
        // before applying any rule.
        if (features.width <= 0 || features.height <= 0) {
            return observation(UberCardCandidateResult.INDETERMINATE, 0, "INVALID_FEATURES", features)
        }
        val positionedCta = features.maxBlueRowCoverage >= 0.42 && features.blueBandCenterY in 0.72..0.93
        // A band higher up the screen, centred between 44% and 71%, needs stronger blue coverage
        // and panel evidence before it counts.
        val shiftedPositionedCta =
            features.maxBlueRowCoverage >= 0.75 &&
                features.blueBandCoverage >= 0.08 &&
                features.blueBandCenterY in 0.44..0.71 &&
                features.neutralPanelCoverage >= 0.70 &&
                features.panelRowCoverage >= 0.75
        val cardPanel = features.neutralPanelCoverage >= 0.28 && features.panelRowCoverage >= 0.45
        val bodyBlue = features.bodyBlueCoverage >= 0.02
        val centeredPanel = features.neutralPanelCoverage >= 0.55 && features.panelRowCoverage >= 0.75
        // The maximum score is 7. A positioned CTA centred at 0.85, with band coverage of at least
        // 0.015 and a card panel, scores 7. If its centre falls outside 0.80 to 0.90, it scores 6.
        val richScore =
            (if (positionedCta) 3 else 0) +
                (if (features.blueBandCoverage >= 0.015) 1 else 0) +
                (if (cardPanel) 2 else 0) +
                (if (features.blueBandCenterY in 0.80..0.90) 1 else 0)
        // Radar signals only apply when no CTA band is found at the usual position.
        val lightCtaWithDarkRadarCard =
            !positionedCta &&
                features.radarCtaLightCoverage >= 0.30 &&
                features.radarBodyDarkCoverage >= 0.75 &&
                features.bodyBlueCoverage in 0.02..0.15 &&
                features.radarBodyLightCoverage <= 0.20 &&
                features.neutralPanelCoverage >= 0.85 &&
                features.panelRowCoverage >= 0.75
        val lightCtaWithLightRadarCard =
            !positionedCta &&
                features.radarCtaLightCoverage >= 0.59 &&
                features.radarBodyLightCoverage >= 0.80 &&
                features.radarBodyDarkCoverage in 0.03..<0.20 &&
                features.neutralPanelCoverage >= 0.85 &&
                features.panelRowCoverage >= 0.75
        // Branch order matters: the CARD rules come first, so a score of 6 or more becomes NO_CARD
        // only when the body-blue or centred-panel test fails. A score of 0 gives NO_CARD only if
        // no row reaches 20% blue; everything else is INDETERMINATE.
        return when {
            shiftedPositionedCta && bodyBlue && centeredPanel ->
                observation(UberCardCandidateResult.CARD, 6, "SHIFTED_CTA_BAND_WITH_ASSOCIATED_CARD_BODY", features)
            richScore >= 6 && positionedCta && bodyBlue && centeredPanel ->
                observation(UberCardCandidateResult.CARD, richScore, "CTA_BAND_WITH_ASSOCIATED_CARD_BODY", features)
            lightCtaWithDarkRadarCard ->
                observation(UberCardCandidateResult.CARD, 6, "RADAR_LIGHT_CTA_WITH_DARK_CARD_BODY", features)
            lightCtaWithLightRadarCard ->
                observation(UberCardCandidateResult.CARD, 6, "RADAR_LIGHT_CTA_WITH_LIGHT_CARD_BODY", features)
            richScore >= 6 ->
                observation(UberCardCandidateResult.NO_CARD, richScore, "CTA_BAND_WITHOUT_ASSOCIATED_CARD_BODY", features)
            richScore == 0 && features.maxBlueRowCoverage < 0.20 ->
                observation(UberCardCandidateResult.NO_CARD, richScore, "NO_CTA_BAND_OR_PANEL_EVIDENCE", features)
            else ->
                observation(UberCardCandidateResult.INDETERMINATE, richScore, "PARTIAL_VISUAL_EVIDENCE", features)
        }
    }

    /**
     * True only for the two radar reasons, so these literals must match the strings used in
     * detect.
     */
    fun isProvisionalRadarVisual(reason: String): Boolean =
        reason == "RADAR_LIGHT_CTA_WITH_DARK_CARD_BODY" ||
            reason == "RADAR_LIGHT_CTA_WITH_LIGHT_CARD_BODY"

    /**
     * Worked example: (60, 120, 200) passes because 200 ≥ 140, 200 > 81, 200 > 129.6 and 200 − 60
     * = 140 ≥ 45.
     */
    private fun isBlueCta(red: Int, green: Int, blue: Int): Boolean = blue >= BLUE_MIN && blue > red * BLUE_RED_RATIO && blue > green * BLUE_GREEN_RATIO && blue - red >= BLUE_DELTA

    /**
     * Every observation carries the same fixed region label, whatever region the policy actually
     * returned.
     */
    private fun observation(result: UberCardCandidateResult, score: Int, reason: String, features: UberVisualFeatures) = UberCardCandidateObservation(result, score, reason, "[0.06,0.38,0.9,0.91]", features)
}
