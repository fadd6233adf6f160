/*
 * Holds an entitlement record's status, type, validity window, update time and schema version.
 */
package com.example.choferpro

import com.google.firebase.Timestamp

data class Entitlement(
    val status: String,
    val type: String,
    val validFrom: Timestamp?,
    val validUntil: Timestamp?,
    val updatedAt: Timestamp?,
    val schemaVersion: Long?,
)
