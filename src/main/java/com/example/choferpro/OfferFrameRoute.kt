package com.example.choferpro

/**
 * One outcome per frame: an Uber offer, an Uber frame kept silent, or a frame left for Didi.
 */
internal sealed interface OfferFrameRoute {
  data class UberOffer(
    val surface: UberSurface,
    val offer: OfertaNormalizada,
    /** 0 cuando no hay radar (flujo directo). 1 cuando radar emitió una sola card. */
    val radarCardCount: Int = 0
  ) : OfferFrameRoute

  data class UberSilent(
    val surface: UberSurface,
    val reason: UberSilenceReason,
    /** 0 cuando no hay radar. >1 cuando la geometría encontró varias cards. */
    val radarCardCount: Int = 0
  ) : OfferFrameRoute

  /** Frame sin señales de Uber; queda para el pipeline existente. */
  data object DidiCandidate : OfferFrameRoute
}
