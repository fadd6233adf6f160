/*
 * Derives a device key for this app install by hashing the package name, the signing-certificate
 * digests and ANDROID_ID together. obtener reads ANDROID_ID and the certificate digest, then
 * passes all three strings to generarDesdeComponentes, which hashes them with a v1 prefix. A
 * missing or blank part, or any exception along the way, yields Result.Unavailable instead of
 * propagating.
 */
package com.example.choferpro

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * dispositivo = SHA-256("v1|" + applicationId + "|" + SHA-256 de firmas APK + "|" + ANDROID_ID).
 */
class DeviceKeyProvider(private val context: Context) {

    sealed class Result {
        data class Available(val deviceKey: String) : Result()
        /** No se pudo derivar una identidad v1 del dispositivo. */
        data object Unavailable : Result()
    }

    /**
     * The whole body sits inside try, so a failed package lookup or the require on an empty signer
     * list also ends in Unavailable.
     */
    fun obtener(): Result = try {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: return Result.Unavailable
        val firmaDigest = obtenerDigestCertificadoFirma()
        val key = generarDesdeComponentes(
            context.packageName,
            firmaDigest,
            androidId
        )
            ?: return Result.Unavailable
        Result.Available(key)
    } catch (e: Exception) {
        Result.Unavailable
    }

    private fun obtenerDigestCertificadoFirma(): String {
        val firmas = obtenerFirmas()
        require(firmas.isNotEmpty())
        // Each certificate is hashed on its own and the hashes are sorted before joining, so the
        // key does not depend on the order in which signers are returned.
        return firmas
            .map { sha256Hex(it.toByteArray()) }
            .sorted()
            .joinToString(",")
    }

    @Suppress("DEPRECATION")
    private fun obtenerFirmas(): List<Signature> {
        val packageManager = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signingInfo = packageInfo.signingInfo ?: return emptyList()
            // With several signers the current APK signers are used; with a single signer, every
            // certificate in its history is hashed.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners.orEmpty().toList()
            } else {
                signingInfo.signingCertificateHistory.orEmpty().toList()
            }
        } else {
            packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                .signatures.orEmpty()
                .toList()
        }
    }

    companion object {
        internal fun generarDesdeComponentes(
            applicationId: String,
            certificateDigest: String,
            androidId: String
        ): String? {
            // Blank parts return null, so no key is built from an empty component.
            if (applicationId.isBlank() || certificateDigest.isBlank() || androidId.isBlank()) {
                return null
            }

            val material = "v1|$applicationId|$certificateDigest|$androidId"
            return sha256Hex(material.toByteArray(Charsets.UTF_8))
        }

        /**
         * Masking with 0xff keeps each byte non-negative, so byte -1 prints as "ff" rather than
         * "ffffffff" and the result is 64 hex characters.
         */
        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
