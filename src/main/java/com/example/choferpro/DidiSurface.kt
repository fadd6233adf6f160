package com.example.choferpro

/**
 * Tipo de superficie DiDi visible.
 * Clasifica la pantalla actual para decidir si procesar ofertas de Centro de Viajes.
 */
enum class DidiSurface {
    /** Estructura estable de DiDi / Centro de Viajes */
    CENTRO_LIST,
    /** DiDi visible, pero otra pestaña, mapa, lista o estado */
    OTHER,
    /** No se pudo confirmar */
    UNKNOWN
}
