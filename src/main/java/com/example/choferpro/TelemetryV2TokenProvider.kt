/*
 * Single-method interface that fetches a token string asynchronously, optionally forcing a
 * refresh, and reports it through a Result callback.
 */
package com.example.choferpro

fun interface TelemetryV2TokenProvider {
    fun requestToken(forceRefresh: Boolean, callback: (Result<String>) -> Unit)
}
