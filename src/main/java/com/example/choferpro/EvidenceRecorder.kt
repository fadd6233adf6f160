package com.example.choferpro

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream

/**
 * Writes audit images under the app's private files, one folder per session, when
 * AuditImagePersistencePolicy allows the identity and kind. Each outcome goes to sink as an event.
 * The source bitmap stays with the caller.
 */
class EvidenceRecorder(
    context: Context,
    private val sink: (event: String, details: String?) -> Unit,
    private val enabled: Boolean,
    private val policy: AuditImagePersistencePolicy = AuditImagePersistencePolicy()
) : AutoCloseable {
    private val root = File(context.applicationContext.filesDir, DIRECTORY)
    @Volatile
    private var closed = false

    fun record(
        identity: AuditImageIdentity,
        source: Bitmap,
        kind: String,
        fileName: String,
        auditIdentity: String
    ) {
        val decision = policy.shouldPersist(enabled && !closed, auditIdentity, kind, SystemClock.elapsedRealtime())
        if (decision is AuditImagePersistencePolicy.Decision.Skip) {
            sink("AUDIT_IMAGE_SKIPPED", "$auditIdentity kind=$kind reason=${decision.reason}")
            return
        }
        val directory = File(root, identity.sessionId.replace(Regex("[^A-Za-z0-9_.-]"), "_"))
        val target = File(directory, File(fileName).name)
        val saved = directory.let { it.exists() || it.mkdirs() } &&
            FileOutputStream(target).use { source.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        if (saved) {
            sink("AUDIT_IMAGE_SAVED", "$auditIdentity kind=$kind file=${target.name} bytes=${target.length()}")
        } else {
            // A failed write may be tried again at once.
            policy.forget(auditIdentity, kind)
            sink("AUDIT_IMAGE_FAILED", "$auditIdentity kind=$kind file=${target.name}")
        }
    }

    override fun close() {
        closed = true
        policy.clear()
    }

    private companion object {
        const val DIRECTORY = "choferpro_evidencia"
        const val JPEG_QUALITY = 85
    }
}
