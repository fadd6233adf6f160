/*
 * Plain JUnit tests, with no Robolectric, of the text rules for finding zones. normalize and
 * findMentioned of CabaNeighborhoodCatalog, the fallback DestinationZoneCatalogSnapshot and
 * DestinationZoneResolver must all give the same answers on raw address strings.
 */
package com.example.choferpro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZoneTextRulesTest {

    @Test
    fun normalizeGivesUpperCaseWordsWithoutAccentsOrPunctuation() {
        // Worked example: the input is trimmed, accents and punctuation are dropped, runs of
        // spaces become one and the result is upper-cased. Null gives the empty string.
        assertEquals("NUNEZ VILLA CRESPO", CabaNeighborhoodCatalog.normalize("  Núñez,  ¡Villa   Crespo! "))
        assertEquals("", CabaNeighborhoodCatalog.normalize(null))
    }

    @Test
    fun findMentionedMatchesWholeWordsInTheSegmentAfterTheLastComma() {
        assertEquals(CabaNeighborhood.VILLA_CRESPO, CabaNeighborhoodCatalog.findMentioned("Av. Corrientes 5000, Villa Crespo"))
        // With no comma the whole string is the last segment, so the name after a dash is still
        // found.
        assertEquals(CabaNeighborhood.NUNEZ, CabaNeighborhoodCatalog.findMentioned("Cabildo 3000 - Nuñez"))
        // The longest name wins over a shorter one it contains.
        assertEquals(CabaNeighborhood.VILLA_DEL_PARQUE, CabaNeighborhoodCatalog.findMentioned("Cuenca 2800, Villa del Parque"))
        // Only the last segment counts, and part of a word is no match.
        assertNull(CabaNeighborhoodCatalog.findMentioned("Floresta, Avenida Rivadavia 12"))
        assertNull(CabaNeighborhoodCatalog.findMentioned("Calle Almagrosa 10"))
    }

    @Test
    fun fallbackCatalogFindsZonesByTheSameRules() {
        val catalog = DestinationZoneCatalogSnapshot.fallback()
        assertEquals("SAN_TELMO", catalog.findMentioned("Defensa 900, San Telmo")?.id)
        // The segment after the last comma is blank, so nothing is found, even though the name
        // comes earlier.
        assertNull(catalog.findMentioned("San Telmo, "))
    }

    @Test
    fun aLocalRuleIsSkippedOnlyWhenTheOriginHasItsOwnHeight() {
        val catalog = DestinationZoneCatalogSnapshot(1, listOf(DestinationZoneDefinition("ALMAGRO", "Almagro")), rules = listOf(DestinationZoneRule("ALMAGRO", "Corrientes", 4000)))
        // An origin at height 14000 still resolves to ALMAGRO, although "14000" contains "4000".
        // An origin at height 4000 on Corrientes itself gives UNKNOWN.
        assertEquals("ALMAGRO", DestinationZoneResolver.resolve("Av. Corrientes 4000", 90, "Av. Corrientes 14000", catalog).zoneId)
        assertEquals(DestinationResolutionStatus.UNKNOWN, DestinationZoneResolver.resolve("Av. Corrientes 4000", 90, "Corrientes 4000 y Medrano", catalog).status)
    }
}
