/*
 * Turns an economy diagnostic into a decision diagnostic. Unless the economy status is OK with
 * metrics present, the result is NOT_ELIGIBLE. Otherwise the metrics and criteria go to
 * CommonDecisionDiagnostic: a null answer becomes FAILED, and any other answer is wrapped as OK.
 */
package com.example.choferpro

object UberDecisionDiagnostic {

    fun evaluate(
        economyResult: UberEconomyDiagnosticResult,
        criteria: CommonDecisionCriteria
    ): UberDecisionDiagnosticResult {
        if (economyResult.status != UberEconomyDiagnosticStatus.OK || economyResult.metrics == null) {
            return UberDecisionDiagnosticResult(
                status = UberDecisionDiagnosticStatus.NOT_ELIGIBLE,
                reason = "economy_not_ok"
            )
        }
        val evaluation = CommonDecisionDiagnostic.evaluate(economyResult.metrics, criteria)
            ?: return UberDecisionDiagnosticResult(
                status = UberDecisionDiagnosticStatus.FAILED,
                reason = "invalid_decision_input"
            )
        return UberDecisionDiagnosticResult(
            status = UberDecisionDiagnosticStatus.OK,
            reason = "economy_ok_criteria_evaluated",
            decision = evaluation
        )
    }
}
