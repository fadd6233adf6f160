/*
 * Turns economic metrics and a shared decision into display strings and hex colors for one offer.
 * build colors the per-km and per-hour rates first, then maps the economic level to an action
 * label and background, then formats the texts with Locale.US. It keeps no state and returns a new
 * presentation on each call.
 */
package com.example.choferpro

import java.util.Locale

object ChoferProNormalPresentationBuilder {
    // Construye una presentación normal pura a partir de métricas y decisión
    // compartida.
    fun build(
        metrics: EconomicMetricResult,
        decision: CommonDecisionResult
    ): ChoferProNormalPresentation {
        // --- COLORES ---
        var kmColor = "#FFFFFF";
        // Both rate colors start white, so a non-primary criterion whose secondary level is below
        // minimum stays white; only the primary criterion can turn red.
        var hourColor = "#FFFFFF";
        
        // Lógica de saturación para KM
        if (decision.primaryCriterion == CommonPrimaryCriterion.KM && decision.economicLevel == CommonEconomicLevel.MEETS_DESIRED) {
            kmColor = "#00FF66"; // Deseado primario
        } else if (decision.primaryCriterion == CommonPrimaryCriterion.KM && decision.economicLevel == CommonEconomicLevel.MEETS_MINIMUM) {
            kmColor = "#FFCC00"; // Mínimo primario
        } else if (decision.primaryCriterion == CommonPrimaryCriterion.KM) {
            kmColor = "#FF4444"; // Primario bajo el mínimo: KM va en rojo
        } else {
            // When KM is not primary, its color follows secondaryEconomicLevel rather than
            // economicLevel, with the same green and yellow as the primary case.
            if (decision.secondaryEconomicLevel == CommonEconomicLevel.MEETS_DESIRED) {
                kmColor = "#00FF66";
            } else if (decision.secondaryEconomicLevel == CommonEconomicLevel.MEETS_MINIMUM) {
                kmColor = "#FFCC00";
            }
        }

        // Lógica de saturación para HORA
        if (decision.primaryCriterion == CommonPrimaryCriterion.HOUR && decision.economicLevel == CommonEconomicLevel.MEETS_DESIRED) {
            hourColor = "#00FF66"; // Deseado primario
        } else if (decision.primaryCriterion == CommonPrimaryCriterion.HOUR && decision.economicLevel == CommonEconomicLevel.MEETS_MINIMUM) {
            hourColor = "#FFCC00"; // Mínimo primario
        } else if (decision.primaryCriterion == CommonPrimaryCriterion.HOUR) {
            hourColor = "#FF4444"; // Primario bajo el mínimo: HORA va en rojo
        } else {
            if (decision.secondaryEconomicLevel == CommonEconomicLevel.MEETS_DESIRED) {
                hourColor = "#00FF66";
            } else if (decision.secondaryEconomicLevel == CommonEconomicLevel.MEETS_MINIMUM) {
                hourColor = "#FFCC00";
            }
        }

        // With KM primary this picks kmColor, otherwise hourColor; for HOUR primary that is the
        // red, yellow or green set by the primary branch above.
        val primaryColor = if (decision.primaryCriterion == CommonPrimaryCriterion.KM) kmColor else hourColor;

        // This when has no else branch, so CommonEconomicLevel has exactly these three values; the
        // same mapping drives actionText below.
        val actionBackground = when (decision.economicLevel) {
            CommonEconomicLevel.MEETS_DESIRED -> "#004400";
            CommonEconomicLevel.MEETS_MINIMUM -> "#664400";
            CommonEconomicLevel.BELOW_MINIMUM -> "#660000";
        };

        // Example: 25 turbo minutes and 12.34 km give "25 min (12.3 km) total".
        val summary = String.format(
            Locale.US, 
            "%d min (%.1f km) total", 
            decision.turboTimeMinutes, 
            metrics.totalDistanceKm
        );
        
        val priceText = "$ " + metrics.revenue.formatAmount();
        // Rates are rounded to whole units, e.g. a valuePerKm of 512.6 gives "$/km: $513".
        val perKmText = String.format(Locale.US, "$/km: $%.0f", metrics.valuePerKm);
        val perHourText = String.format(Locale.US, "$/h: $%.0f", metrics.valuePerHour);
        // With isTurbo set, the summary gets the turbo prefix and its color becomes cyan in the
        // result.
        val summaryText = if (decision.isTurbo) "⚡ TURBO ⚡ | $summary" else summary;

        val actionText = when (decision.economicLevel) {
            CommonEconomicLevel.MEETS_DESIRED -> "ACEPTAR";
            CommonEconomicLevel.MEETS_MINIMUM -> "ANALIZAR";
            CommonEconomicLevel.BELOW_MINIMUM -> "RECHAZAR";
        };

        return ChoferProNormalPresentation(
            priceText = priceText,
            perKmText = perKmText,
            perHourText = perHourText,
            summaryText = summaryText,
            actionText = actionText,
            actionBackground = actionBackground,
            perKmColor = if (decision.primaryCriterion == CommonPrimaryCriterion.KM) primaryColor else kmColor,
            perHourColor = if (decision.primaryCriterion == CommonPrimaryCriterion.HOUR) primaryColor else hourColor,
            primaryColor = primaryColor,
            summaryColor = if (decision.isTurbo) "#00FFFF" else "#FFFFFF",
            primaryCriterion = decision.primaryCriterion,
            economicLevel = decision.economicLevel,
            isTurbo = decision.isTurbo
        );
    }

    /**
     * Formats with no decimals and US grouping commas, then swaps commas for dots, e.g. 1234567.4
     * becomes "1,234,567" then "1.234.567".
     */
    private fun Double.formatAmount(): String {
        return String.format(Locale.US, "%,.0f", this).replace(',', '.');
    }
}
