package com.example.choferpro

/**
 * Política pura de ciclo de vida para la pasada posterior al retiro de nuestra
 * superficie. Aquí queda testeable la lógica que evita seguir guardadas
 * ofertas vencidas o repetir una misma interacción.
 */
internal object OfferLifePolicy {
  /**
   * Watch only while an offer signature exists and none of our bubble, technical hide or capture
   * is active.
   */
  fun shouldWatchPostBubble(
    signature: String?,
    bubbleVisible: Boolean,
    technicalHideActive: Boolean,
    captureInProgress: Boolean
  ): Boolean = signature != null &&
    !bubbleVisible &&
    !technicalHideActive &&
    !captureInProgress

  /**
   * Confirmed absence clears the signature, so an expired offer is not kept.
   */
  fun signatureAfterPresence(
    currentSignature: String?,
    absenceConfirmed: Boolean
  ): String? = if (absenceConfirmed) null else currentSignature

  /**
   * A signature equal to the last published one is never published again.
   */
  fun canPublish(signature: String?, lastPublishedSignature: String?): Boolean =
    signature != null && signature != lastPublishedSignature
}
