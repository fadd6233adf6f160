/*
 * Holds per-session limits for saved diagnostic images, plus a helper that returns a lowercase hex
 * SHA-256 digest.
 */
package com.example.choferpro

import java.security.MessageDigest

object Field05DiagnosticRules
{
    const val maxImagesPerSession = 120
    const val maxImageBytes = 8L * 1024L * 1024L
    const val maxSessionBytes = 64L * 1024L * 1024L
    const val maxPendingTasks = 96
    const val closeWaitMs = 1500L

    // Admits an image only while fewer than 120 are counted, the image is at most 8 MiB, and the
    // session total stays within 64 MiB; exactly reaching a byte limit still passes.
    fun canReserveImage(
        imageCount: Int,
        currentBytes: Long,
        nextBytes: Long
    ): Boolean =
        imageCount < maxImagesPerSession &&
                nextBytes <= maxImageBytes &&
                currentBytes + nextBytes <= maxSessionBytes

    fun sha256(bytes: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
}
