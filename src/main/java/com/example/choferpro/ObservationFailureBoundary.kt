package com.example.choferpro

/**
 * Frontera de observabilidad: entrega eventos a un sink inyectado y nunca
 * propaga al llamador una excepción del sink.
 */
class ObservationFailureBoundary(
    private val sink: (event: String, details: String?) -> Unit
) : AutoCloseable {
    private var closed = false

    /** @return true si el evento se entregó al sink; false si estaba cerrado o el sink falló. */
    fun emit(event: String, details: String? = null): Boolean {
        if (closed) return false
        // Catching Throwable means Errors raised by the sink are swallowed too.
        return try {
            sink(event, details)
            true
        } catch (_: Throwable) {
            // El destino de observabilidad está caído: no hay dónde
            // reportarlo. Nunca propagar al flujo principal.
            false
        }
    }

    /**
     * Only stops delivery. The injected sink is not released.
     */
    override fun close() {
        if (closed) return
        closed = true
    }
}
