/*
 * Checks whether text parses as a finite Double or as any Int.
 */
package com.example.choferpro

object ConfigAutosavePolicy {
    fun esDoubleValido(value: String): Boolean {
        // "NaN" and "Infinity" parse here but fail the finite check.
        val parsed = value.toDoubleOrNull()
        return parsed != null && parsed.isFinite()
    }

    fun esIntValido(value: String): Boolean {
        return value.toIntOrNull() != null
    }
}
