package com.example.choferpro

internal class MostrarPantallaPrincipalEsIntValido9(
    private val policy: ConfigAutosavePolicy,
) : (String) -> Boolean {
    /**
     * Adapts esIntValido to a plain (String) -> Boolean validator.
     */
    override fun invoke(valor: String): Boolean = policy.esIntValido(valor)
}
