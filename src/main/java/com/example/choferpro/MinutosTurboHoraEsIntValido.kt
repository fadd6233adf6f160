/*
 * Validates a per-hour turbo-minutes value through policy.esIntValido.
 */
package com.example.choferpro

internal class MinutosTurboHoraEsIntValido(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    override fun invoke(valor: String): Boolean = policy.esIntValido(valor)
}
