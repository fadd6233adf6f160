package com.example.choferpro

import android.os.Handler

/**
 * Registro de *watchdogs* por clave. Un watchdog es una acción planificada que
 * se cancela o reemplaza si su objetivo se concreta; si nadie lo cancela, se
 * dispara. Encapsula el despacho de `postDelayed` + `removeCallbacks`.
 *
 * La concurrencia se reduce a un invariante por clave ([arm] reemplaza al
 * anterior de forma atómica respecto de [cancel]/[cancelAll]).
 *
 * Estrategias implícitas: arm(clave→nuevo) = "debounce/último gana"; y por clave
 * distinta conviven, y a la vez, varios watchdogs.
 */
class WatchdogRegistry(private val handler: Handler) {
    private val pending = mutableMapOf<String, Runnable>()

    @Synchronized
    fun arm(key: String, timeoutMs: Long, onTimeout: () -> Unit) {
        // Removing the previous entry first makes re-arming a key restart its timeout, so the last
        // arm wins.
        cancel(key)
        // lateinit lets the lambda compare against its own instance, which tells this arming apart
        // from a later one under the same key.
        lateinit var runnable: Runnable
        runnable = Runnable {
            // Cancelar y disparar comparten el monitor: o el watchdog sigue
            // pendiente y se consume y ejecuta su acción, o ya fue cancelado/
            // reemplazado y no hace nada. Nunca disparan dos.
            synchronized(this@WatchdogRegistry) {
                // Si fue retirado o sustituido, no debe disparar como watchdog fantasma.
                if (pending[key] !== runnable) return@Runnable
                pending.remove(key)
            }
            // Runs outside the monitor, so the callback does not hold the registry lock and can
            // re-arm or cancel.
            onTimeout()
        }
        pending[key] = runnable
        handler.postDelayed(runnable, timeoutMs)
    }
    @Synchronized
    fun cancel(key: String): Boolean {
        // False when nothing is pending, including after the watchdog already fired.
        val existing = pending.remove(key) ?: return false
        handler.removeCallbacks(existing)
        return true
    }

    @Synchronized
    fun cancelAll() {
        val runnables = pending.values.toList()
        runnables.forEach(handler::removeCallbacks)
        pending.clear()
    }

    @Synchronized
    fun isPending(key: String): Boolean = key in pending
}
