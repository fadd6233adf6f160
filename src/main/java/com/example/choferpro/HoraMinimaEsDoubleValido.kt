/*
 * Validates a minimum-hour value by delegating to policy.esDoubleValido.
 */
package com.example.choferpro

internal class HoraMinimaEsDoubleValido(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    override fun invoke(valor: String): Boolean = policy.esDoubleValido(valor)
}
