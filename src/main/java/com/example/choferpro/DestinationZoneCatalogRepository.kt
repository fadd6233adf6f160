/*
 * Keeps a catalog of destination zones, regions and zone rules as JSON in SharedPreferences and
 * serves it as a decoded snapshot cached in memory. `current` reads the stored string and decodes
 * it again only when it differs from the string last decoded, using
 * `DestinationZoneCatalogSnapshot.fallback()` when nothing valid is stored. `refreshFromServer`
 * fetches the catalog with a conditional ETag request and parses it with `parseJson`. It stores
 * the result through `encode` only when its version is higher than the current one, then clears
 * the memory cache so the next `current` call decodes the new payload.
 */
package com.example.choferpro

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DestinationZoneCatalogRepository {
    private const val PREFS = "ChoferProDestinationZoneCatalog"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_ETAG = "etag"
    private const val CATALOG_URL = "https://api.zones-host.example/v1/geodata/catalog"

    /**
     * The raw string that `cachedSnapshot` was decoded from. It is compared with the stored string
     * to tell whether the snapshot is stale. It is volatile so the unlocked read in `current` sees
     * writes made under the lock by other threads.
     */
    @Volatile
    private var cachedPayload: String? = null

    @Volatile
    private var cachedSnapshot: DestinationZoneCatalogSnapshot? = null

    /**
     * Guards the writes of `cachedPayload` and `cachedSnapshot` so they are changed together.
     */
    private val cacheLock = Any()

    /**
     * Reads SharedPreferences on every call, so a payload written by `refreshFromServer` is picked
     * up even if the cache was not cleared. When nothing is stored, the payload is null both
     * times, null equals null, and the cached fallback is returned without decoding again.
     */
    fun current(context: Context): DestinationZoneCatalogSnapshot {
        val appContext = context.applicationContext
        val payload = appContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PAYLOAD, null)

        // Fast path that takes no lock when the snapshot already matches the stored string.
        cachedSnapshot?.let { snapshot ->
            if (cachedPayload == payload) {
                return snapshot
            }
        }

        synchronized(cacheLock) {
            // Checks again under the lock because another thread may have decoded the same payload
            // while this one waited.
            cachedSnapshot?.let { snapshot ->
                if (cachedPayload == payload) {
                    return snapshot
                }
            }

            // `decode` yields null for a missing, blank or malformed payload or one with no zones.
            // The fallback is cached against that same string, so a bad payload is not parsed
            // again on every call.
            val snapshot = decode(payload) ?: DestinationZoneCatalogSnapshot.fallback()
            cachedPayload = payload
            cachedSnapshot = snapshot
            return snapshot
        }
    }

    /**
     * Does blocking network I/O, so it must run off the Android main thread. It returns true for a
     * 200 with a parsable body, even if that body is not newer, and for a 304. It returns false
     * for any other status or an unparsable body. I/O exceptions propagate because the try has
     * only a finally.
     */
    fun refreshFromServer(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The system property points the sync at another catalog server, such as a local replacement.
        val url = System.getProperty("choferpro.catalog.url") ?: CATALOG_URL
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 10 s to connect and 25 s between reads.
            connectTimeout = 10000
            readTimeout = 25000
            useCaches = false
            requestMethod = "GET"
            // Sends the stored ETag so the server can answer 304 when the catalog is unchanged.
            prefs.getString(KEY_ETAG, null)?.let { setRequestProperty("If-None-Match", it) }
        }

        return try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // A body that `parseJson` rejects leaves the stored catalog and ETag
                    // untouched.
                    val parsed = parseJson(body) ?: return false
                    // The comparison is against what is stored, or against the fallback's version
                    // when nothing valid is stored.
                    val current = current(appContext)
                    // Only a strictly higher version replaces the catalog. For example, stored 4
                    // and server 4 writes nothing, keeps the old ETag and still returns true.
                    if (parsed.version > current.version) {
                        // Stores the re-encoded snapshot rather than the raw body, so the saved
                        // form is always the one `decode` reads. A missing ETag header gives null,
                        // and putString with null removes the key. `apply` writes to disk later,
                        // but the in-memory preferences already hold the new values for `current`.
                        prefs.edit()
                            .putString(KEY_PAYLOAD, encode(parsed))
                            .putString(KEY_ETAG, connection.getHeaderField("ETag"))
                            .apply()
                        // Clearing the pair makes the next `current` call skip the fast path and
                        // decode the new payload.
                        synchronized(cacheLock) {
                            cachedPayload = null
                            cachedSnapshot = null
                        }
                    }
                    true
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> true
                else -> false
            }
        } finally {
            // Runs on every exit, including the early `return false` after a failed parse.
            connection.disconnect()
        }
    }

    /**
     * Reads an already-parsed tree of maps and lists. Zones or regions with a wrong type, or
     * without an id or displayName, are skipped rather than failing the whole catalog. Rules are
     * not read and are not passed to the constructor.
     */
    private fun parseResponse(data: Any?): DestinationZoneCatalogSnapshot? {
        val response = data as? Map<*, *> ?: return null
        // Any number is accepted and truncated, so 3.9 becomes version 3.
        val version = (response["catalogVersion"] as? Number)?.toInt() ?: return null
        val rawZones = response["zones"] as? List<*> ?: return null
        // Missing regions become an empty list, which later selects the fallback regions.
        val rawRegions = response["regions"] as? List<*> ?: emptyList<Any>()

        // Duplicate ids keep the first zone in list order.
        val zones = rawZones.mapNotNull { rawZone ->
            val map = rawZone as? Map<*, *> ?: return@mapNotNull null
            val id = map["id"] as? String ?: return@mapNotNull null
            val displayName = map["displayName"] as? String ?: return@mapNotNull null
            val aliases = (map["aliases"] as? List<*>)
                ?.mapNotNull { it as? String }
                .orEmpty()
            // Zones without these fields default to active and to the region "CABA" with its
            // display name.
            val active = map["active"] as? Boolean ?: true
            val regionId = map["regionId"] as? String ?: "CABA"
            val regionDisplayName = map["regionDisplayName"] as? String ?: "Ciudad Autónoma de Buenos Aires"

            DestinationZoneDefinition(id, displayName, aliases, active, regionId, regionDisplayName)
        }.distinctBy { it.id }

        val regions = rawRegions.mapNotNull { rawRegion ->
            val map = rawRegion as? Map<*, *> ?: return@mapNotNull null
            val id = map["id"] as? String ?: return@mapNotNull null
            val displayName = map["displayName"] as? String ?: return@mapNotNull null
            val active = map["active"] as? Boolean ?: true
            DestinationRegionDefinition(id, displayName, active)
        }.distinctBy { it.id }

        // A catalog with no usable zone is rejected as a whole.
        if (zones.isEmpty()) {
            return null
        }

        return DestinationZoneCatalogSnapshot(
            version = version,
            regions = if (regions.isEmpty()) DestinationZoneCatalogSnapshot.fallback().regions else regions,
            zones = zones
        )
    }

    /**
     * Writes the keys that `decode` reads. For a null rule field, org.json's put removes the key,
     * and `decode` then reads the missing key back as null.
     */
    private fun encode(snapshot: DestinationZoneCatalogSnapshot): String {
        return JSONObject()
            .put("catalogVersion", snapshot.version)
            .put(
                "regions",
                JSONArray().apply {
                    snapshot.regions.forEach { region ->
                        put(
                            JSONObject()
                                .put("id", region.id)
                                .put("displayName", region.displayName)
                                .put("active", region.active)
                        )
                    }
                }
            )
            .put(
                "zones",
                JSONArray().apply {
                    snapshot.zones.forEach { zone ->
                        put(
                            JSONObject()
                                .put("id", zone.id)
                                .put("displayName", zone.displayName)
                                .put("active", zone.active)
                                .put("regionId", zone.regionId)
                                .put("regionDisplayName", zone.regionDisplayName)
                                .put("aliases", JSONArray(zone.aliases))
                        )
                    }
                }
            )
            .put(
                "rules",
                JSONArray().apply {
                    snapshot.rules.forEach { rule ->
                        put(
                            JSONObject()
                                .put("zoneId", rule.zoneId)
                                .put("street", rule.street)
                                .put("height", rule.height)
                                .put("postalPrefix", rule.postalPrefix)
                                .put("postal", rule.postal)
                        )
                    }
                }
            )
            .toString()
    }

    /**
     * Stricter than `parseResponse`: any zone, region or rule with a missing required key or wrong
     * type throws, and the whole payload yields null. Unlike `parseJson`, it sets no lower bound
     * on the version.
     */
    private fun decode(payload: String?): DestinationZoneCatalogSnapshot? {
        if (payload.isNullOrBlank()) {
            return null
        }

        return try {
            val root = JSONObject(payload)
            val version = root.getInt("catalogVersion")
            val zonesArray = root.getJSONArray("zones")
            val zones = buildList {
                for (index in 0 until zonesArray.length()) {
                    val item = zonesArray.getJSONObject(index)
                    // A zone without an aliases array gets an empty alias list.
                    val aliasesArray = item.optJSONArray("aliases") ?: JSONArray()
                    val aliases = buildList {
                        for (aliasIndex in 0 until aliasesArray.length()) {
                            add(aliasesArray.getString(aliasIndex))
                        }
                    }
                    add(
                        DestinationZoneDefinition(
                            id = item.getString("id"),
                            displayName = item.getString("displayName"),
                            aliases = aliases,
                            active = item.optBoolean("active", true),
                            regionId = item.optString("regionId", "CABA"),
                            regionDisplayName = item.optString("regionDisplayName", "Ciudad Autónoma de Buenos Aires")
                        )
                    )
                }
            }
            val regionsArray = root.optJSONArray("regions") ?: JSONArray()
            val regions = buildList {
                for (index in 0 until regionsArray.length()) {
                    val item = regionsArray.getJSONObject(index)
                    add(
                        DestinationRegionDefinition(
                            id = item.getString("id"),
                            displayName = item.getString("displayName"),
                            active = item.optBoolean("active", true)
                        )
                    )
                }
            }
            val rulesArray = root.optJSONArray("rules") ?: JSONArray()
            val rules = buildList {
                for (index in 0 until rulesArray.length()) {
                    val item = rulesArray.getJSONObject(index)
                    add(
                        DestinationZoneRule(
                            zoneId = item.getString("zoneId"),
                            street = item.optString("street").takeIf { it.isNotBlank() && it !="null" },
                            height = if (item.has("height") && !item.isNull("height")) item.getInt("height") else null,
                            postalPrefix = item.optString("postalPrefix").takeIf { it.isNotBlank() && it != "null" },
                            postal = item.optString("postal").takeIf { it.isNotBlank() && it != "null" }
                        )
                    )
                }
            }
            // A stored catalog whose zones array is empty decodes to null, so `current` uses the
            // fallback.
            DestinationZoneCatalogSnapshot(
                version = version,
                regions = if (regions.isEmpty()) DestinationZoneCatalogSnapshot.fallback().regions else regions,
                zones = zones,
                rules = rules
            ).takeIf { it.zones.isNotEmpty() }
        } catch (_: Throwable) {
            // Any parse error ends up here, and the caller treats the null as no catalog.
            null
        }
    }

    /**
     * Parses a server body with the same rules as `decode`. It also rejects versions below 1, so a
     * body with catalogVersion 0 and valid zones makes `refreshFromServer` return false.
     */
    internal fun parseJson(payload: String): DestinationZoneCatalogSnapshot? {
        return try {
            val root = JSONObject(payload)
            val zonesArray = root.getJSONArray("zones")
            val zones = buildList {
                for (index in 0 until zonesArray.length()) {
                    val item = zonesArray.getJSONObject(index)
                    val aliasesArray = item.optJSONArray("aliases") ?: JSONArray()
                    val aliases = buildList {
                        for (aliasIndex in 0 until aliasesArray.length()) {
                            add(aliasesArray.getString(aliasIndex))
                        }
                    }
                    add(
                        DestinationZoneDefinition(
                            id = item.getString("id"),
                            displayName = item.getString("displayName"),
                            aliases = aliases,
                            active = item.optBoolean("active", true),
                            regionId = item.optString("regionId", "CABA"),
                            regionDisplayName = item.optString("regionDisplayName", "Ciudad Autónoma de Buenos Aires")
                        )
                    )
                }
            }
            val regionsArray = root.optJSONArray("regions") ?: JSONArray()
            val regions = buildList {
                for (index in 0 until regionsArray.length()) {
                    val item = regionsArray.getJSONObject(index)
                    add(
                        DestinationRegionDefinition(
                            id = item.getString("id"),
                            displayName = item.getString("displayName"),
                            active = item.optBoolean("active", true)
                        )
                    )
                }
            }
            val rulesArray = root.optJSONArray("rules") ?: JSONArray()
            val rules = buildList {
                for (index in 0 until rulesArray.length()) {
                    val item = rulesArray.getJSONObject(index)
                    add(
                        DestinationZoneRule(
                            zoneId = item.getString("zoneId"),
                            street = item.optString("street").takeIf { it.isNotBlank() && it !="null" },
                            height = if (item.has("height") && !item.isNull("height")) item.getInt("height") else null,
                            postalPrefix = item.optString("postalPrefix").takeIf { it.isNotBlank() && it != "null" },
                            postal = item.optString("postal").takeIf { it.isNotBlank() && it != "null" }
                        )
                    )
                }
            }
            DestinationZoneCatalogSnapshot(
                version = root.getInt("catalogVersion"),
                regions = if (regions.isEmpty()) DestinationZoneCatalogSnapshot.fallback().regions else regions,
                zones = zones,
                rules = rules
            ).takeIf { it.zones.isNotEmpty() && it.version >= 1 }
        } catch (_: Throwable) {
            null
        }
    }
}
