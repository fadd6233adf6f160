/*
 * Result delivered by PlanAccessRepository: success, or failure carrying an error type name.
 */
package com.example.choferpro

internal sealed class PlanAccessOutcome {
    data object Synchronized : PlanAccessOutcome()
    data class TechnicalFailure(val type: String) : PlanAccessOutcome()
}
