/*
 * Forwards each string to the held policy's esDoubleValido, so that check can be passed wherever a
 * (String) -> Boolean is expected.
 */
package com.example.choferpro

internal class TarifaMinimaEsDoubleValido(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    /**
     * Adapts esDoubleValido to a plain (String) -> Boolean validator.
     */
    override fun invoke(valor: String): Boolean = policy.esDoubleValido(valor)
}
