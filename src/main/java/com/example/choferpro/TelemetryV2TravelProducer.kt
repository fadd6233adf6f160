/*
 * Builds a JSON travel record from a trip data map, stores it in the telemetry outbox and then
 * wakes the drain scheduler so it can be sent. enqueue checks the ids first, copies camelCase map
 * entries into snake_case fields and inserts the record with the travel id as its event id. close
 * releases the outbox that this instance owns.
 */
package com.example.choferpro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

class TelemetryV2TravelProducer(context: Context) {
    private val appContext = context.applicationContext
    private val outbox = TelemetryV2Outbox(appContext)

    fun enqueue(
        sessionId: String,
        evaluationId: Long,
        datosViaje: Map<String, Any?>,
        platform: String = "DIDI",
        surface: String? = null,
        blackBoxSessionId: String? = null,
        clientTravelId: String = UUID.randomUUID().toString(),
        clientTime: String = Instant.now().toString()
    ): String {
        // Both UUID.fromString calls and the require throw IllegalArgumentException, so malformed
        // ids or a negative evaluationId stop the call before anything is written.
        UUID.fromString(sessionId)
        UUID.fromString(clientTravelId)
        require(evaluationId >= 0)
        // Keys read with getValue must exist or a NoSuchElementException is thrown. Keys read with
        // brackets may be absent, and JSONObject.put with a null value leaves the field out. The
        // opcionesDiDi cast throws if that entry is missing or is not a List.
        val payload = JSONObject()
            .put("client_travel_id", clientTravelId)
            .put("session_id", sessionId)
            .also { if (blackBoxSessionId != null) it.put("blackbox_session_id", blackBoxSessionId) }
            .put("evaluation_id", evaluationId)
            .put("client_time", clientTime)
            .put("platform", platform)
            .also { if (surface != null) it.put("surface", surface) }
            .put("app_version", "BL81-FREE-ENTITLEMENT-FIX-NEXTLAB-NEXT-LAB")
            .put("app_build", "81")
            .put("monto_ofrecido", datosViaje.getValue("montoOfrecido"))
            .put("monto_analizado", datosViaje["montoAnalizado"])
            .put("precio_objetivo", datosViaje["precioObjetivo"])
            .put("accion_sugerida", datosViaje["accionSugerida"])
            .put("opciones_didi", JSONArray(datosViaje["opcionesDiDi"] as List<*>))
            .put("distancia_km", datosViaje.getValue("distanciaKm"))
            .put("tiempo_minutos", datosViaje.getValue("tiempoMinutos"))
            .put("rendimiento_por_km", datosViaje.getValue("rendimientoPorKm"))
            .put("rendimiento_por_minuto", datosViaje.getValue("rendimientoPorMinuto"))
            .put("estado_semaforo_km", datosViaje.getValue("estadoSemaforoKm"))
            .put("estado_semaforo_hora", datosViaje["estadoSemaforoHora"])
            .put("es_negociable", datosViaje.getValue("esNegociable"))
            .put("direccion_origen", datosViaje["direccionOrigen"])
            .put("direccion_destino", datosViaje["direccionDestino"])
            .putOptional("origen_barrio", datosViaje["origenBarrio"])
            .putOptional("destino_barrio", datosViaje["destinoBarrio"])
            .putOptional("destino_barrio_estado", datosViaje["destinoBarrioEstado"])
            .putOptional("destino_barrio_metodo", datosViaje["destinoBarrioMetodo"])
            .putOptional("destino_barrio_confianza", datosViaje["destinoBarrioConfianza"])
            .put("accion_chofer", datosViaje.getValue("accionChofer"))
        // The string returned by the outbox is passed back to the caller unchanged.
        val inserted = outbox.enqueue(
            kind = "travel",
            schemaVersion = 2,
            priority = TelemetryV2Priority.TRAVEL,
            payloadJson = payload.toString(),
            eventId = clientTravelId
        )
        // The worker is woken only after the insert, so the record is already in the outbox when
        // draining starts.
        TelemetryV2WorkScheduler.wake(appContext)
        return inserted
    }

    fun close() = outbox.close()

    /**
     * Skips null values and values whose text is blank, so "  " is dropped. A plain put would
     * store it.
     */
    private fun JSONObject.putOptional(key: String, value: Any?): JSONObject =
        if (value == null || value.toString().isBlank()) this else put(key, value)
}
