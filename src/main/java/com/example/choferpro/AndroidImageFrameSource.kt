/*
 * Connects an ImageReader to one consumer at a time. request installs the reader's image-available
 * listener. deliver runs on that handler, acquires the latest image, wraps it in a FrameLease with
 * a sequence that rises per source, passes it to the consumer and closes the lease afterwards. The
 * consumer's return value decides whether the subscription stays; false or a thrown error clears
 * it and detaches the listener. The fields active, consumer and accepting are read and changed
 * under the object's monitor, while image acquisition and the consumer call run outside it. close
 * runs once, stops new requests, detaches the listener, drains queued images and closes the
 * reader.
 */
package com.example.choferpro

import android.media.Image
import android.media.ImageReader
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Adaptador Android base. Este componente mantiene una suscripción sobre un ImageReader y
 * entrega cada imagen adquirida como [FrameLease] a través de [FrameSource].
 */
class AndroidImageFrameSource(
    private val reader: ImageReader,
    private val handler: Handler,
    override val sessionEpoch: SessionEpoch,
    private val displayWidth: Int,
    private val displayHeight: Int
) : FrameSource {

    /**
     * Incremented before use, so the first subscription id is 1.
     */
    private var nextSubscriptionId: Long = 0L
    /**
     * Only changed in deliver, outside the lock; incremented before use, so the first frame of a
     * source gets sequence 1.
     */
    private var nextFrameSequence: Long = 0L
    private var active: FrameSource.Subscription? = null
    private var consumer: ((FrameLease) -> Boolean)? = null
    private var accepting: Boolean = true
    private val closed = AtomicBoolean(false)
    /**
     * Limits the P7 diagnostic to the first 10 callbacks; only read and written in deliver,
     * without the lock.
     */
    private var diagnosticCallbackLogCount = 0

    /** Instala el listener directamente en el ImageReader; solo admite una suscripción activa. */
    @Synchronized
    override fun request(purpose: String, consumer: (FrameLease) -> Boolean): FrameSource.Subscription? {
        // Once close has set accepting to false, every later request returns null.
        if (!accepting) {
            FrameDiagnostics.event(
                "P5_SUBSCRIPTION_REJECTED",
                "reason=SOURCE_CLOSED source=${FrameDiagnostics.identity(this)} thread=${FrameDiagnostics.thread()}"
            )
            return null
        }
        // Only one subscription may be active; a second request gets null until cancel, close or a
        // false consumer result clears active.
        if (active != null) {
            FrameDiagnostics.event(
                "P5_SUBSCRIPTION_REJECTED",
                "reason=SUBSCRIPTION_ACTIVE source=${FrameDiagnostics.identity(this)} thread=${FrameDiagnostics.thread()}"
            )
            return null
        }
        // Acquires and closes every image already queued in the reader, so frames from before this
        // request are not handed to the new consumer.
        drainPendingLocked()
        val subscription = FrameSource.Subscription(++nextSubscriptionId, purpose, sessionEpoch)
        active = subscription
        this.consumer = consumer
        // The listener captures this exact subscription, so deliver can tell a callback from an
        // older listener by comparing it with active.
        reader.setOnImageAvailableListener({ deliver(subscription) }, handler)
        FrameDiagnostics.event(
            "P5_SUBSCRIPTION_ACTIVE",
            "epoch=${sessionEpoch.value} subscription=${FrameDiagnostics.identity(subscription)} " +
                    "source=${FrameDiagnostics.identity(this)} thread=${FrameDiagnostics.thread()}"
        )
        FrameDiagnostics.event(
            "P6_LISTENER_REGISTERED",
            "reader=${FrameDiagnostics.identity(reader)} subscription=${FrameDiagnostics.identity(subscription)} " +
                    "handler=${FrameDiagnostics.identity(handler)} looper=${FrameDiagnostics.identity(handler.looper)} " +
                    "epoch=${sessionEpoch.value} thread=${FrameDiagnostics.thread()}"
        )
        return subscription
    }

    private fun deliver(subscription: FrameSource.Subscription) {
        if (diagnosticCallbackLogCount < 10) {
            diagnosticCallbackLogCount += 1
            FrameDiagnostics.event(
                "P7_ON_IMAGE_AVAILABLE",
                "reader=${FrameDiagnostics.identity(reader)} subscription=${FrameDiagnostics.identity(subscription)} " +
                        "epoch=${sessionEpoch.value} active=${active == subscription} " +
                        "count=$diagnosticCallbackLogCount thread=${FrameDiagnostics.thread()}"
            )
        }
        val currentConsumer = synchronized(this) {
            // This check is repeated under the lock because a callback can race with cancel or
            // close; the consumer is read in the same block, so the two stay consistent.
            if (!accepting || active != subscription || subscription.epoch != sessionEpoch) {
                null
            } else {
                consumer
            }
        }
        if (currentConsumer == null) {
            FrameDiagnostics.event(
                "P11_DROP",
                "reason=SUBSCRIPTION_CLOSED subscription=${FrameDiagnostics.identity(subscription)} " +
                        "epoch=${sessionEpoch.value} thread=${FrameDiagnostics.thread()}"
            )
            // A stale callback still drains the reader, so unconsumed images do not stay queued.
            drainPending()
            return
        }

        // La imagen se adquiere y se libera en el hilo del handler del listener; esa
        // responsabilidad permanece en esta fuente.
        val image = try {
            reader.acquireLatestImage()
        } catch (error: Throwable) {
            FrameDiagnostics.event(
                "P8_ACQUIRE_RESULT",
                "result=EXCEPTION type=${error.javaClass.name} message=${error.message.orEmpty()} " +
                        "reader=${FrameDiagnostics.identity(reader)} thread=${FrameDiagnostics.thread()}"
            )
            null
        } ?: run {
            FrameDiagnostics.event(
                "P8_ACQUIRE_RESULT",
                "result=NULL reader=${FrameDiagnostics.identity(reader)} thread=${FrameDiagnostics.thread()}"
            )
            return
        }
        FrameDiagnostics.event(
            "P8_ACQUIRE_RESULT",
            "result=IMAGE image=${FrameDiagnostics.identity(image)} timestamp=${image.timestamp} " +
                    "width=${image.width} height=${image.height} thread=${FrameDiagnostics.thread()}"
        )
        val payload = AndroidImageFramePayload(image, displayWidth, displayHeight)
        FrameDiagnostics.event(
            "P9_FRAME_PAYLOAD_CREATED",
            "epoch=${sessionEpoch.value} image=${FrameDiagnostics.identity(image)} payload=${FrameDiagnostics.identity(payload)} " +
                    "thread=${FrameDiagnostics.thread()}"
        )
        // The frame id pairs the epoch with the sequence, and releaseResource closes the image
        // when the lease is closed.
        val lease = FrameLease(
            sessionEpoch = sessionEpoch,
            frameId = FrameId(sessionEpoch, ++nextFrameSequence),
            capturedAtMonotonicNs = image.timestamp,
            payload = payload,
            releaseResource = image::close
        )
        FrameDiagnostics.event(
            "P10_FRAME_LEASE_CREATED",
            "frameId=${lease.frameId.sequence} epoch=${lease.sessionEpoch.value} " +
                    "lease=${FrameDiagnostics.identity(lease)} subscription=${FrameDiagnostics.identity(subscription)} " +
                    "thread=${FrameDiagnostics.thread()}"
        )
        // true keeps the subscription, and any throwable counts as false. The lease is closed in
        // finally in every case, so the consumer cannot use the lease or its image after it
        // returns.
        val keepSubscription = try {
            FrameDiagnostics.event(
                "P10_FRAME_LEASE_DELIVERED",
                "frameId=${lease.frameId.sequence} epoch=${lease.sessionEpoch.value} " +
                        "lease=${FrameDiagnostics.identity(lease)} subscription=${FrameDiagnostics.identity(subscription)} " +
                        "thread=${FrameDiagnostics.thread()}"
            )
            currentConsumer(lease)
        } catch (error: Throwable) {
            false
        } finally {
            lease.close()
            FrameDiagnostics.event(
                "P11_LEASE_CLOSED",
                "frameId=${lease.frameId.sequence} epoch=${lease.sessionEpoch.value} " +
                        "lease=${FrameDiagnostics.identity(lease)} thread=${FrameDiagnostics.thread()}"
            )
        }

        // State is cleared only if this subscription is still active; if cancel, close or a new
        // request already changed active, nothing happens here.
        synchronized(this) {
            if (active == subscription && !keepSubscription) {
                active = null
                consumer = null
                detachListenerLocked()
            }
        }
    }

    @Synchronized
    override fun cancel(subscription: FrameSource.Subscription?): Boolean {
        // A null or non-active subscription returns false and changes nothing, so a repeated
        // cancel is harmless.
        if (subscription == null || active != subscription) {
            return false
        }
        active = null
        consumer = null
        FrameDiagnostics.event(
            "P6_LISTENER_REMOVED",
            "reader=${FrameDiagnostics.identity(reader)} subscription=${FrameDiagnostics.identity(subscription)} " +
                    "epoch=${sessionEpoch.value} thread=${FrameDiagnostics.thread()}"
        )
        detachListenerLocked()
        return true
    }

    @Synchronized
    override fun isAccepting(): Boolean = accepting && !closed.get()

    /** Cerrar nunca espera a un callback que esté corriendo en el handler. */
    @Synchronized
    override fun close() {
        // compareAndSet lets only the first call proceed; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        accepting = false
        active = null
        consumer = null
        FrameDiagnostics.event(
            "SUBSCRIPTION_CLOSE",
            "reader=${FrameDiagnostics.identity(reader)} epoch=${sessionEpoch.value} " +
                    "thread=${FrameDiagnostics.thread()}"
        )
        detachListenerLocked()
        drainPendingLocked()
        // The reader is closed last, after the listener is detached and pending images are closed,
        // so it cannot be used after close.
        reader.close()
    }

    @Synchronized
    private fun detachListenerLocked() {
        // Any failure from the reader is ignored, so cancel, close and deliver still complete.
        runCatching { reader.setOnImageAvailableListener(null, null) }
    }

    @Synchronized
    private fun drainPendingLocked() {
        while (true) {
            // Loops until acquireLatestImage returns null or throws, and each acquired image is
            // closed at once.
            val image = runCatching { reader.acquireLatestImage() }.getOrNull() ?: break
            image.close()
        }
    }

    /**
     * Takes the monitor for deliver, which otherwise runs unlocked.
     */
    private fun drainPending() = synchronized(this) { drainPendingLocked() }
}
