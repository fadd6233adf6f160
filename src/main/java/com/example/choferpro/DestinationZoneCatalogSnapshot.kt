/*
 * Holds a versioned catalog of destination zones, regions and zone rules, and maps free-text
 * destinations to an active zone in two ways. findMentioned looks for a zone name or alias inside
 * the last segment of the text. findByLocalRule tries the rules in tiers, in order: exact postal
 * code, then street plus height, then postal prefix. A tier gives its zone only when its matches
 * collapse to exactly one distinct zone; otherwise the next tier is tried. fallback builds a
 * snapshot with no rules from the CabaNeighborhood entries.
 */
package com.example.choferpro

data class DestinationZoneCatalogSnapshot(
    val version: Int,
    val zones: List<DestinationZoneDefinition>,
    val regions: List<DestinationRegionDefinition> = emptyList(),
    val rules: List<DestinationZoneRule> = emptyList()
) {
    fun findMentioned(rawText: String?): DestinationZoneDefinition? {
        // Only the text after the last comma or " - " is searched, so "Av. Corrientes 1234,
        // Palermo" is reduced to "Palermo"; null text becomes empty and returns null below.
        val segment = rawText.orEmpty()
            .split(Regex("""\s*(?:,| - )\s*"""))
            .lastOrNull()
            .orEmpty()
        val source = CabaNeighborhoodCatalog.normalize(segment)
        if (source.isBlank()) return null

        return zones
            .asSequence()
            .filter { it.active }
            .flatMap { zone ->
                (listOf(zone.displayName) + zone.aliases)
                    .asSequence()
                    .map { zone to it }
            }
            .sortedByDescending { (_, label) -> CabaNeighborhoodCatalog.normalize(label).length }
            .firstOrNull { (_, label) ->
                val normalizedLabel = CabaNeighborhoodCatalog.normalize(label)
                // The label must match as whole words, bounded by the start, the end or a space,
                // not as part of a longer word.
                Regex("""(^| )${Regex.escape(normalizedLabel)}( |$)""").containsMatchIn(source)
            }
            ?.first
    }

    fun findByLocalRule(rawText: String?, rawOrigin: String? = null): DestinationZoneDefinition? {
        val normalized = CabaNeighborhoodCatalog.normalize(rawText)
        if (normalized.isBlank()) return null
        val normalizedOrigin = CabaNeighborhoodCatalog.normalize(rawOrigin)

        // distinctBy collapses several rules that point to the same zone. If two different zones
        // match here, the tier is ambiguous and the address tier is tried next.
        val exactPostal = matchingRules(normalized, normalizedOrigin) { rule, postalMatch, _, _, _ ->
            rule.postal.isNullOrBlank().not() && postalMatch
        }.distinctBy { it.id }
        if (exactPostal.size == 1) return exactPostal.single()

        val addressMatches = matchingRules(normalized, normalizedOrigin) { rule, _, addressMatch, _, _ ->
            rule.street != null && rule.height != null && addressMatch
        }.distinctBy { it.id }
        if (addressMatches.size == 1) return addressMatches.single()

        val prefixMatches = matchingRules(normalized, normalizedOrigin) { rule, _, _, prefixMatch, _ ->
            rule.postalPrefix.isNullOrBlank().not() && prefixMatch
        }.distinctBy { it.id }
        // Returns null when no prefix rule matches or when more than one zone does.
        return prefixMatches.singleOrNull()
    }

    private fun matchingRules(
        normalized: String,
        normalizedOrigin: String,
        predicate: (DestinationZoneRule, Boolean, Boolean, Boolean, Boolean) -> Boolean
    ): List<DestinationZoneDefinition> {
        return rules.mapNotNull { rule ->
            val zone = zones.firstOrNull { it.active && it.id == rule.zoneId } ?: return@mapNotNull null
            // A rule with no street counts as a street hit. The street is matched as a substring,
            // not as a whole word.
            val streetHit = rule.street.isNullOrBlank() || normalized.contains(CabaNeighborhoodCatalog.normalize(rule.street))
            // The height must be a separate token: height 1234 matches "corrientes 1234" but not
            // "corrientes 12345".
            val heightHit = rule.height == null || Regex("""(^| )${rule.height}( |$)""").containsMatchIn(normalized)
            val postalHit = rule.postal.isNullOrBlank().not() && normalized.contains(CabaNeighborhoodCatalog.normalize(rule.postal))
            val prefixHit = rule.postalPrefix.isNullOrBlank().not() && normalized.contains(CabaNeighborhoodCatalog.normalize(rule.postalPrefix))
            // Rules whose street and height match the origin address are skipped; the height is a
            // separate token there too.
            val originHit = normalizedOrigin.isNotBlank() &&
                rule.street != null &&
                normalizedOrigin.contains(CabaNeighborhoodCatalog.normalize(rule.street)) &&
                rule.height != null &&
                Regex("""(^| )${rule.height}( |$)""").containsMatchIn(normalizedOrigin)
            // Street and height are passed to the predicate as one combined address flag.
            val conditionMatched = !originHit && predicate(rule, postalHit, streetHit && heightHit, prefixHit, originHit)
            zone.takeIf { conditionMatched }
        }
    }

    companion object {
        /**
         * Each zone id is the enum name and its only alias is its display name. With no rules,
         * findByLocalRule on this snapshot always returns null.
         */
        fun fallback(): DestinationZoneCatalogSnapshot {
            return DestinationZoneCatalogSnapshot(
                version = 1,
                zones = CabaNeighborhood.entries.map { neighborhood ->
                    DestinationZoneDefinition(
                        id = neighborhood.name,
                        displayName = neighborhood.displayName,
                        aliases = listOf(neighborhood.displayName),
                        regionId = "CABA",
                        regionDisplayName = "Ciudad Autónoma de Buenos Aires"
                    )
                },
                regions = listOf(
                    DestinationRegionDefinition("CABA", "Ciudad Autónoma de Buenos Aires"),
                    DestinationRegionDefinition("BUENOS_AIRES_PROVINCE", "Provincia de Buenos Aires")
                ),
                rules = emptyList()
            )
        }
    }
}
