/*
 * Decides whether an OCR frame belongs to Uber before any check that the offer is correct. route
 * classifies the text lines into a surface. Direct frames go straight to the offer parser. Radar
 * frames are split into cards from the geometric lines, and a card is parsed only when exactly one
 * is found. Unknown frames that still carry any Uber text signal stay silent as Uber instead of
 * falling through to the existing pipeline.
 */
package com.example.choferpro

/**
 * Enrutador puro. Decide a quién pertenece el frame antes de juzgar si la
 * oferta es correcta.
 */
internal object OfferFrameRouter {
  /**
   * Matched against each line after anchor normalization, so a match on any single line is enough
   * to claim the frame for Uber.
   */
  private val uberSignal = Regex(
    """(?:^|\s)(?:2\s+)?uber\s*(?:x|priority)\b|radar\s+de|asignado\s+a\s+un\s+viaje|como\s+iniciar\s+la\s+navegacion|estas\s+conectado|buscando\s+viajes""",
    RegexOption.IGNORE_CASE
  )

  fun route(
    selectedPlatform: DriverPlatform,
    textLines: List<UberOcrLine>,
    geometricLines: List<UberGeometricOcrLine>
  ): OfferFrameRoute = route(textLines, geometricLines)

  fun route(
    textLines: List<UberOcrLine>,
    geometricLines: List<UberGeometricOcrLine>
  ): OfferFrameRoute {
    val surface = UberSurfaceClassifier.classifyOcr(textLines)
    return when (surface) {
      UberSurface.DIRECT -> {
        val parsed = UberOfferParser.parse(textLines)
        parsed.offer?.let { OfferFrameRoute.UberOffer(surface, it) }
          ?: OfferFrameRoute.UberSilent(surface, UberSilenceReason.PARSER_REJECTED)
      }
      UberSurface.RADAR -> routeRadar(surface, geometricLines)
      UberSurface.ASSIGNED -> OfferFrameRoute.UberSilent(
        surface, UberSilenceReason.ASSIGNED
      )
      UberSurface.NO_OFFER -> OfferFrameRoute.UberSilent(
        surface, UberSilenceReason.NO_OFFER
      )
      UberSurface.UNKNOWN -> {
        // Only reached for UNKNOWN surfaces, where this text check decides between a silent Uber
        // route and DidiCandidate.
        val ownedByUber = textLines.any {
          val n = UberOcrGrammar.normalizeForAnchors(it.text)
          uberSignal.containsMatchIn(n)
        }
        if (ownedByUber) OfferFrameRoute.UberSilent(
          surface,
          UberSilenceReason.INCOMPLETE_OR_CONTRADICTORY
        )
        else OfferFrameRoute.DidiCandidate
      }
    }
  }

  private fun routeRadar(
    surface: UberSurface,
    lines: List<UberGeometricOcrLine>
  ): OfferFrameRoute {
    val segmentation = RadarCardSegmenter.segment(lines)
    if (segmentation.ambiguous || segmentation.cards.isEmpty()) {
      return OfferFrameRoute.UberSilent(
        surface = surface,
        reason = UberSilenceReason.RADAR_GEOMETRY_INVALID,
        radarCardCount = segmentation.cards.size
      )
    }
    // Two or more clean cards mean no card is picked, so the frame stays silent and records how
    // many cards were found.
    if (segmentation.cards.size != 1) {
      return OfferFrameRoute.UberSilent(
        surface = surface,
        reason = UberSilenceReason.RADAR_MULTICARD_UNSELECTED,
        radarCardCount = segmentation.cards.size
      )
    }
    val card = segmentation.cards.single()
    // Only this card's lines are parsed, and a rejected parse still reports radarCardCount 1.
    val parsed = UberOfferParser.parse(card.parserLines())
    return parsed.offer?.let {
      OfferFrameRoute.UberOffer(surface, it, radarCardCount = 1)
    } ?: OfferFrameRoute.UberSilent(
      surface = surface,
      reason = UberSilenceReason.PARSER_REJECTED,
      radarCardCount = 1
    )
  }
}
