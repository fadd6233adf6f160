// Stand-in for Cloud Functions for Firebase (can't be had here): a callable is answered by the
// backend replacement choferpro.backend.BackendStandIn for the signed-in user, as the real
// callables answer from the user's ID token. Tasks complete at once; listeners run on the main
// thread.
package com.google.firebase.functions

import choferpro.backend.BackendStandIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class FirebaseFunctions private constructor(val region: String) {
    fun useEmulator(host: String, port: Int) = Unit

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    class HttpsCallableReference internal constructor(private val name: String) {
        // Data that is not a Map reaches the backend as null, while the real SDK sends any
        // encodable value, such as a list or a string.
        fun call(data: Any?): Task<HttpsCallableResult> =
            try {
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                Tasks.forResult(HttpsCallableResult(BackendStandIn.llamar(name, uid, data as? Map<*, *>)))
            } catch (error: FirebaseFunctionsException) {
                Tasks.forException(error)
            }
    }

    companion object {
        private val instancias = HashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions =
            synchronized(instancias) { instancias.getOrPut(region) { FirebaseFunctions(region) } }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code, val details: Any? = null) :
    RuntimeException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }
}
