/*
 * Exposes ConfigAutosavePolicy.esDoubleValido as a (String) -> Boolean predicate, passing every
 * value unchanged to the held policy.
 */
package com.example.choferpro

internal class TarifaDeseadaEsDoubleValido(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    /**
     * Function-typed wrapper so callers can pass esDoubleValido as a lambda.
     */
    override fun invoke(valor: String): Boolean = policy.esDoubleValido(valor)
}
