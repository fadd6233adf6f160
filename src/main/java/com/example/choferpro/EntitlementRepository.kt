/*
 * Reads a user's entitlement document from Firestore and reduces the result to an EntitlementState
 * that is passed to a callback. Source.SERVER forces a server read and skips the local cache. A
 * successful read is checked for existence and for the status and type strings. For ACTIVE, the
 * validity window is compared with the current time. A failure is mapped through its Firestore
 * error code, and only the unavailable and deadline codes become NetworkError.
 */
package com.example.choferpro

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source

class EntitlementRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * The callback runs once, from either the success or the failure listener, and not before this
     * method returns.
     */
    fun consultar(uid: String, alResolver: (EntitlementState) -> Unit) {
        firestore.collection(COLECCION_ENTITLEMENTS)
            .document(uid)
            .get(Source.SERVER)
            .addOnSuccessListener { documento -> alResolver(resolverDocumento(documento)) }
            .addOnFailureListener { error -> alResolver(resolverError(error)) }
    }

    private fun resolverDocumento(documento: DocumentSnapshot): EntitlementState {
        if (!documento.exists()) {
            return EntitlementState.NotFound
        }

        // The document exists, so a missing status or type gives Unknown rather than NotFound.
        val status = documento.getString(CAMPO_STATUS) ?: return EntitlementState.Unknown
        val type = documento.getString(CAMPO_TYPE) ?: return EntitlementState.Unknown
        val validFrom = documento.getTimestamp(CAMPO_VALID_FROM)
        val validUntil = documento.getTimestamp(CAMPO_VALID_UNTIL)
        val updatedAt = documento.getTimestamp(CAMPO_UPDATED_AT)
        val schemaVersion = documento.getLong(CAMPO_SCHEMA_VERSION)

        val entitlement = Entitlement(
            status = status,
            type = type,
            validFrom = validFrom,
            validUntil = validUntil,
            updatedAt = updatedAt,
            schemaVersion = schemaVersion
        )

        // Matching is exact, so a status such as "active" or any other unexpected value gives
        // Unknown.
        return when (entitlement.status) {
            STATUS_ACTIVE -> resolverEntitlementActivo(entitlement)
            STATUS_REVOKED -> EntitlementState.Revoked
            else -> EntitlementState.Unknown
        }
    }

    private fun resolverEntitlementActivo(entitlement: Entitlement): EntitlementState {
        val ahora = Timestamp.now()
        // A missing validFrom, or one that is still in the future (for example an hour ahead),
        // gives Unknown, not Expired.
        if (entitlement.validFrom == null || entitlement.validFrom > ahora) {
            return EntitlementState.Unknown
        }
        // validUntil is exclusive: a value equal to now already counts as Expired, and null means
        // the entitlement has no end.
        if (entitlement.validUntil != null && entitlement.validUntil <= ahora) {
            return EntitlementState.Expired
        }
        return EntitlementState.Active(entitlement)
    }

    private fun resolverError(error: Exception): EntitlementState {
        // Exceptions that are not from Firestore give a null code, which codigoTecnico maps to
        // OTHER and then to Unknown.
        val errorFirestore = error as? FirebaseFirestoreException
        return resolverCodigoTecnico(codigoTecnico(errorFirestore?.code))
    }

    companion object {
        const val COLECCION_ENTITLEMENTS = "entitlements"
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_REVOKED = "REVOKED"
        const val CAMPO_STATUS = "status"
        const val CAMPO_TYPE = "type"
        const val CAMPO_VALID_FROM = "validFrom"
        const val CAMPO_VALID_UNTIL = "validUntil"
        const val CAMPO_UPDATED_AT = "updatedAt"
        const val CAMPO_SCHEMA_VERSION = "schemaVersion"

        /**
         * CANCELLED is mapped separately by codigoTecnico, but here it still falls through to
         * Unknown.
         */
        internal fun resolverCodigoTecnico(codigo: FirestoreTechnicalCode): EntitlementState {
            return when (codigo) {
                FirestoreTechnicalCode.UNAVAILABLE,
                FirestoreTechnicalCode.DEADLINE_EXCEEDED -> EntitlementState.NetworkError
                else -> EntitlementState.Unknown
            }
        }

        private fun codigoTecnico(
            codigo: FirebaseFirestoreException.Code?
        ): FirestoreTechnicalCode {
            return when (codigo) {
                FirebaseFirestoreException.Code.UNAVAILABLE -> FirestoreTechnicalCode.UNAVAILABLE
                FirebaseFirestoreException.Code.DEADLINE_EXCEEDED -> FirestoreTechnicalCode.DEADLINE_EXCEEDED
                FirebaseFirestoreException.Code.CANCELLED -> FirestoreTechnicalCode.CANCELLED
                else -> FirestoreTechnicalCode.OTHER
            }
        }
    }
}
