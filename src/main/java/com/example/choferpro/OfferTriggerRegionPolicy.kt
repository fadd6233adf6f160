package com.example.choferpro

import android.graphics.Rect

/**
 * Franja vertical de la imagen, en fracciones de la altura, usada para buscar
 * las líneas de ganancia y métricas de la oferta.
 */
object OfferTriggerRegionPolicy {
  const val TOP = 0.45f
  const val BOTTOM = 0.92f

  fun pixels(width: Int, height: Int): Rect {
    // Non-positive sizes give an empty Rect.
    if (width <= 0 || height <= 0) return Rect()
    // For height 1000 the band runs from row 450 to 920.
    val top = (height * TOP).toInt().coerceIn(0, height - 1)
    val bottom = (height * BOTTOM).toInt().coerceIn(1, height)
    return Rect(0, top, width, bottom)
  }
}
