// Stand-in for Cloud Firestore (can't be had here): the one document the app reads,
// entitlements/{uid}, comes from the backend replacement choferpro.backend.BackendStandIn.
// Tasks complete at once; listeners run on the main thread.
package com.google.firebase.firestore

import choferpro.backend.BackendStandIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    fun useEmulator(host: String, port: Int) = Unit

    fun collection(path: String): CollectionReference = CollectionReference(path)

    companion object {
        private val instancia = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instancia
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(id: String): DocumentReference = DocumentReference(path, id)
}

class DocumentReference internal constructor(private val collection: String, private val id: String) {
    /**
     * source is ignored and every read comes from BackendStandIn, while the real SDK reads only
     * its cache for CACHE and only the server for SERVER.
     */
    fun get(source: Source): Task<DocumentSnapshot> =
        try {
            Tasks.forResult(DocumentSnapshot(BackendStandIn.leerDocumento(collection, id)))
        } catch (error: FirebaseFirestoreException) {
            Tasks.forException(error)
        }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun getString(field: String): String? = data?.get(field) as? String

    fun getTimestamp(field: String): Timestamp? = data?.get(field) as? Timestamp

    fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()
}

enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestoreException(message: String, val code: Code) : RuntimeException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
