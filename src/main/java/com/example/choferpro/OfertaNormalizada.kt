/*
 * Holds one offer's price, pickup and trip figures, plus nullable service type and modifier
 * fields.
 */
package com.example.choferpro

data class OfertaNormalizada(
    val plataforma: PlataformaOferta,
    val precioPrincipal: Long,
    val pickupMinutos: Int,
    val pickupKm: Double,
    val viajeMinutos: Int,
    val viajeKm: Double,
    val tipoServicio: String?,
    val modificadorOpcional: Long?,
    val textoModificador: String?
)
