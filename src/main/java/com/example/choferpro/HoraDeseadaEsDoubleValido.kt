/*
 * Validates a desired-hour value by delegating to policy.esDoubleValido.
 */
package com.example.choferpro

internal class HoraDeseadaEsDoubleValido(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    override fun invoke(valor: String): Boolean = policy.esDoubleValido(valor)
}
