/*
 * Validates a turbo-minutes value by delegating to policy.esIntValido.
 */
package com.example.choferpro

internal class MinutosTurboEsIntValido(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    override fun invoke(valor: String): Boolean = policy.esIntValido(valor)
}
