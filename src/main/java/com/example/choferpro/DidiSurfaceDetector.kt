package com.example.choferpro

import java.util.Locale
import kotlin.text.Regex

/**
 * Detector de superficie DiDi.
 * Identifica si la pantalla actual es la pestaña "Centro de Viajes" donde aparecen las ofertas.
 * 
 * Anclas:
 * - "Centro de viajes"
 * - "Reservado"
 * - "Tiempo Real"
 */
internal object DidiSurfaceDetector {
    private val centroAnchor = Regex("""\bcentro\s+de\s+viajes\b""")
    private val reservadoAnchor = Regex("""\breservado\b""")
    private val tiempoRealAnchor = Regex("""\btiempo\s+real\b""")

    /**
     * True si alguna línea con coordenadas válidas, situada en la zona inferior
     * del cuadro (desde el 55 % de la altura), contiene el ancla "centro de viajes".
     */
    fun isCompactTravelCenterSuggestion(lines: List<DidiFullOcrLine>, frameHeight: Int): Boolean {
        if (frameHeight <= 0) return false
        // Example: a 2000 px frame puts the band top at 1100.
        val lowerBandTop = (frameHeight * 0.55).toInt()
        return lines.any { line ->
            val top = line.top ?: return@any false
            val bottom = line.bottom ?: return@any false
            // Lines lacking either coordinate, or with bottom above top, never count.
            top >= lowerBandTop && bottom >= top &&
                centroAnchor.containsMatchIn(line.text.lowercase(Locale.ROOT))
        }
    }

    /**
     * Detecta la superficie de DiDi desde las líneas OCR.
     *
     * @param ocrLines Lista de strings (líneas de OCR) de la pantalla actual
     * @param ocrSucceeded True si el OCR completó correctamente
     * @return DidiSurface.CENTRO_LIST si parece Centro de Viajes, OTHER si es otra cosa, UNKNOWN si falta info
     */
    fun detect(ocrLines: List<String>, ocrSucceeded: Boolean = true): DidiSurface {
        if (!ocrSucceeded) return DidiSurface.UNKNOWN
        // Joining lines lets an anchor split across OCR lines still match, and collapsing
        // whitespace handles repeated spaces.
        val text = ocrLines
            .asSequence()
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .replace(Regex("""\s+"""), " ")

        val anchorsFound = listOf(
            centroAnchor.containsMatchIn(text),
            reservadoAnchor.containsMatchIn(text),
            tiempoRealAnchor.containsMatchIn(text)
        ).count { it }

        // All three anchors give CENTRO_LIST and none gives OTHER. One or two stay UNKNOWN. An
        // empty line list yields OTHER.
        return when (anchorsFound) {
            3 -> DidiSurface.CENTRO_LIST
            0 -> DidiSurface.OTHER
            else -> DidiSurface.UNKNOWN
        }
    }
}
