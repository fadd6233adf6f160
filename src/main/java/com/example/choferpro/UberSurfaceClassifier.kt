/*
 * Sorts a screen's OCR lines into an UberSurface by testing anchor phrases in a fixed priority
 * order. Lines are normalized by UberOcrGrammar and blank ones are dropped. Those same lines feed
 * both the anchor labels and UberOfferParser.parse. Assignment anchors decide first, then radar
 * anchors together with an exact "aceptar" label and a parsed offer, then any parsed offer against
 * connected or searching anchors; everything else is UNKNOWN.
 */
package com.example.choferpro

object UberSurfaceClassifier {
    fun classify(lines: List<String>): UberSurface =
        classifyOcr(lines.map(::UberOcrLine))

    fun classifyOcr(lines: List<UberOcrLine>): UberSurface {
        val normalized = lines
            .map { it.copy(text = UberOcrGrammar.normalizeLine(it.text)) }
            .filter { it.text.isNotEmpty() }

        val labels = normalized.map { UberOcrGrammar.normalizeForAnchors(it.text) }
        val hasAssignedAnchor = labels.any { it.contains("asignado a un viaje") }
        val hasNavigationAnchor = labels.any { it.contains("como iniciar la navegacion") }

        if (hasAssignedAnchor && hasNavigationAnchor) return UberSurface.ASSIGNED
        // When only one of the two assignment anchors is present, the result is UNKNOWN and no
        // later rule runs.
        if (hasAssignedAnchor || hasNavigationAnchor) return UberSurface.UNKNOWN

        val hasServiceRadarAnchor = labels.any { label ->
            label.contains("radar de solicitud de viaje") || label.contains("radar de viajes")
        }
        val hasNormalCta = labels.any { it == "aceptar" }
        val parsed = UberOfferParser.parse(normalized)
        if (hasServiceRadarAnchor && hasNormalCta && parsed.offer != null) {
            return UberSurface.DIRECT
        }

        if (hasServiceRadarAnchor) return UberSurface.RADAR
        if (labels.any { it.contains("radar de") }) return UberSurface.UNKNOWN

        val hasNoOfferAnchor = labels.any { label ->
            label.contains("estas conectado") || label.contains("buscando viajes")
        }
        // An offer seen next to a connected or searching anchor is contradictory, so neither
        // DIRECT nor NO_OFFER is returned.
        if (parsed.offer != null && hasNoOfferAnchor) {
            return UberSurface.UNKNOWN
        }
        if (parsed.offer != null) return UberSurface.DIRECT
        if (hasNoOfferAnchor) return UberSurface.NO_OFFER

        return UberSurface.UNKNOWN
    }
}
