/*
 * Enumerates the three possible results: PRESENTE, AUSENTE and INDETERMINADO.
 */
package com.example.choferpro

enum class AppearanceLifeResult { PRESENTE, AUSENTE, INDETERMINADO }
