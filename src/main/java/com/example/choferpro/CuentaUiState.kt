/*
 * Holds the four display-ready account texts produced by the presentation builder.
 */
package com.example.choferpro

data class CuentaUiState(
    val email: String,
    val licencia: String,
    val vigencia: String,
    val dispositivo: String
)
