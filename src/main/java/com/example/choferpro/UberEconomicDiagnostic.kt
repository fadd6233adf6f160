/*
 * Turns a successful offer parse into economic metrics. Non-success parses are NOT_ELIGIBLE.
 * Otherwise the parsed price and all four pickup and trip distances and minutes must be present,
 * and CommonEconomicMetrics.calculate must return a result; if not, the diagnostic is FAILED with
 * one shared reason.
 */
package com.example.choferpro

import java.util.Locale
import kotlin.text.Regex

object UberEconomicDiagnostic {
    fun evaluate(parserResult: UberOfferParserResult): UberEconomyDiagnosticResult {
        if (parserResult.status != UberOfferParserStatus.SUCCESS) {
            return UberEconomyDiagnosticResult(
                status = UberEconomyDiagnosticStatus.NOT_ELIGIBLE,
                reason = "parser_not_success",
            )
        }

        val observation = parserResult.observation
        // A price that parseMoney rejects counts as missing, so it also ends as FAILED.
        val price = observation.price?.let(::parseMoney)
        val input =
            if (
                price != null &&
                observation.pickupDistanceKm != null &&
                observation.tripDistanceKm != null &&
                observation.pickupMinutes != null &&
                observation.tripMinutes != null
            ) {
                EconomicMetricInput(
                    revenue = price,
                    pickupDistanceKm = observation.pickupDistanceKm,
                    tripDistanceKm = observation.tripDistanceKm,
                    pickupMinutes = observation.pickupMinutes,
                    tripMinutes = observation.tripMinutes,
                )
            } else {
                null
            }

        val metrics = input?.let(CommonEconomicMetrics::calculate)
        return if (metrics != null) {
            UberEconomyDiagnosticResult(
                status = UberEconomyDiagnosticStatus.OK,
                reason = "parser_success_metrics_valid",
                metrics = metrics,
            )
        } else {
            UberEconomyDiagnosticResult(
                status = UberEconomyDiagnosticStatus.FAILED,
                reason = "invalid_or_missing_economic_input",
            )
        }
    }

    /**
     * Accepts only amounts prefixed by ARS or a dollar sign, in any case and with any spacing:
     * "ars 1.200" becomes "ARS1.200" and yields 1200.0, while "USD 5" yields null.
     */
    private fun parseMoney(raw: String): Double? {
        val normalized = raw.trim().replace(Regex("\\s+"), "")
        val uppercase = normalized.uppercase(Locale.US)
        val numeric =
            when {
                uppercase.startsWith("ARS") -> uppercase.removePrefix("ARS")
                uppercase.startsWith("$") -> uppercase.removePrefix("$")
                else -> return null
            }
        if (numeric.isEmpty() || !numeric.matches(Regex("[0-9.,]+"))) return null
        // Dots separate thousands and a comma the decimals, so "$ 2.350" gives 2350.0 and
        // "$ 2.350,50" gives 2350.5.
        return numeric.replace(".", "").replace(",", ".").toDoubleOrNull()
    }
}
