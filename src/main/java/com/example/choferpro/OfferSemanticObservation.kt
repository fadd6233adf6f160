/*
 * Holds one observed offer, with fields left null when unread, stamped with elapsed time.
 */
package com.example.choferpro

data class OfferSemanticObservation(
  val platform: PlataformaOferta,
  val category: String?,
  val price: Long?,
  val pickupMinutes: Int?,
  val pickupKm: Double?,
  val tripMinutes: Int?,
  val tripKm: Double?,
  val observedAtElapsedMs: Long
)
