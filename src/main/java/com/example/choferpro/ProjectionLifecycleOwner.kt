/*
 * Builds and tears down the screen-capture pipeline for one session. start turns a granted
 * projection result into four pieces: a MediaProjection, an ImageReader, a frame source that reads
 * that reader, and a mirroring VirtualDisplay that renders into the reader's surface. The fields
 * are filled in that order, so a failure partway leaves only the first few pieces, and start
 * undoes them before rethrowing. stopResources tears the pipeline down when the system stop
 * callback fires, when close runs, or when start fails. close runs it at most once and blocks any
 * later start.
 */
package com.example.choferpro

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.util.DisplayMetrics
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the MediaProjection stack for one authorized capture session.
 */
internal class ProjectionLifecycleOwner(
    private val context: Context,
    private val handler: Handler,
    private val displayMetrics: () -> DisplayMetrics,
    private val onProjectionStopped: () -> Unit,
) : AutoCloseable {
    /**
     * Set only by close, after which start refuses to run. stopResources on its own leaves the
     * owner restartable, because it only clears projection.
     */
    private val closed = AtomicBoolean(false)
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private var source: AndroidImageFrameSource? = null
    private val callbacks = ArrayList<MediaProjection.Callback>()

    /**
     * Requires an open owner that holds no projection. The projection is stored before any later
     * step, so the catch block can stop it if that step throws.
     */
    fun start(resultCode: Int, data: Intent, sessionEpoch: Long) {
        check(!closed.get()) { "Projection owner is closed" }
        check(projection == null) { "Projection session already started" }
        val metrics = displayMetrics()
        val manager = context.getSystemService(
            Context.MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager
        val projection = manager.getMediaProjection(resultCode, data)
            ?: throw IllegalStateException(
                "MediaProjection no disponible después de bootstrap válido"
            )
        this.projection = projection
        // When the system ends the projection, the listener runs first, and the local cleanup
        // still runs if the listener throws. stopProjection is false because the projection is
        // already stopping.
        val callback = object : MediaProjection.Callback() {
            override fun onStop() {
                try {
                    onProjectionStopped()
                } finally {
                    stopResources(stopProjection = false)
                }
            }
        }
        callbacks += callback
        try {
            projection.registerCallback(callback, handler)
            // The reader matches the display size in pixels, uses RGBA_8888, and allows two images
            // to be held at once.
            val imageReader = ImageReader.newInstance(
                metrics.widthPixels,
                metrics.heightPixels,
                PixelFormat.RGBA_8888,
                2,
            )
            reader = imageReader
            FrameDiagnostics.event(
                "P1_READER_CREATED",
                "epoch=$sessionEpoch reader=${FrameDiagnostics.identity(imageReader)} width=${imageReader.width} height=${imageReader.height} format=${imageReader.imageFormat} maxImages=${imageReader.maxImages} thread=${FrameDiagnostics.thread()}",
            )
            source = AndroidImageFrameSource(
                reader = imageReader,
                handler = handler,
                sessionEpoch = SessionEpoch(sessionEpoch),
                displayWidth = metrics.widthPixels,
                displayHeight = metrics.heightPixels,
            )
            val readerSurface = imageReader.surface
            FrameDiagnostics.event(
                "P2_SURFACE_OBTAINED",
                "reader=${FrameDiagnostics.identity(imageReader)} surface=${FrameDiagnostics.identity(readerSurface)} valid=${readerSurface.isValid} thread=${FrameDiagnostics.thread()}",
            )
            // AUTO_MIRROR renders the default display into the reader's surface at the same width,
            // height and density. A null result counts as a failure and triggers the cleanup
            // below.
            val display = projection.createVirtualDisplay(
                "ChoferProVirtualDisplay",
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                readerSurface,
                null,
                null,
            ) ?: throw IllegalStateException(
                "VirtualDisplay no disponible después de bootstrap válido"
            )
            this.display = display
            FrameDiagnostics.event(
                "P3_VIRTUAL_DISPLAY_CREATED",
                "display=${FrameDiagnostics.identity(display)} name=ChoferProVirtualDisplay width=${metrics.widthPixels} height=${metrics.heightPixels} density=${metrics.densityDpi} flags=${DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR} surface=${FrameDiagnostics.identity(readerSurface)} thread=${FrameDiagnostics.thread()}",
            )
        } catch (throwable: Throwable) {
            // Undoes whatever part of the pipeline was built, including stopping the projection,
            // then lets the original error reach the caller.
            stopResources(stopProjection = true)
            throw throwable
        }
    }

    /**
     * True only after start has passed every step; any later stopResources call makes it false.
     */
    fun hasCompleteInfrastructure(): Boolean =
        projection != null && reader != null && display != null && source != null

    val mediaProjection: MediaProjection?
        get() = projection

    val imageReader: ImageReader?
        get() = reader

    val virtualDisplay: VirtualDisplay?
        get() = display

    val frameSource: FrameSource?
        get() = source

    /**
     * Clears projection first, so a repeated call finds nothing to unregister or stop. The
     * callback is unregistered only when exactly one is held. Failures there or in stop() are
     * swallowed, so the rest of the teardown still happens.
     */
    fun stopResources(stopProjection: Boolean = true) {
        val activeProjection = projection
        projection = null
        runCatching {
            val callback = callbacks.singleOrNull()
            if (callback != null && activeProjection != null) {
                activeProjection.unregisterCallback(callback)
            }
        }
        // The display is released before the source closes, so nothing is rendered into the reader
        // while the source shuts down.
        display?.let {
            FrameDiagnostics.event(
                "VIRTUAL_DISPLAY_RELEASE",
                "display=${FrameDiagnostics.identity(it)} thread=${FrameDiagnostics.thread()}",
            )
            it.release()
        }
        display = null
        source?.let {
            FrameDiagnostics.event(
                "SOURCE_CLOSE",
                "epoch=${it.sessionEpoch} source=${FrameDiagnostics.identity(it)} thread=${FrameDiagnostics.thread()}",
            )
            it.close()
        }
        source = null
        reader = null
        callbacks.clear()
        if (stopProjection) {
            runCatching { activeProjection?.stop() }
        }
    }

    override fun close() {
        // compareAndSet makes close run the teardown at most once, even when it is called from
        // several threads.
        if (closed.compareAndSet(false, true)) {
            stopResources()
        }
    }
}
