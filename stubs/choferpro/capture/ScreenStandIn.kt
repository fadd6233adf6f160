// Stand-in for the phone's screen as the screen-capture device (MediaProjection, VirtualDisplay)
// sees it; no such device exists on the JVM. The example or a test shows an image here (a PNG
// of the driver app's screen); while a projection's virtual display is alive it mirrors that
// image into its Surface, and the ImageReader behind the Surface hands it out as RGBA_8888
// frames. endProjection() ends the projection as the system does when the user revokes it.
package choferpro.capture

import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

object ScreenStandIn {
    /** How often a live virtual display mirrors the screen, as a display refreshes on change. */
    const val REFRESH_MS = 100L

    private var screen: BufferedImage? = null
    private val displays = LinkedHashSet<Mirror>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    internal var projection: MediaProjectionStandIn? = null

    internal class Mirror(val surface: Surface, val width: Int, val height: Int) : Runnable {
        var frame: ByteBuffer? = null

        override fun run() {
            if (this !in displays) return
            frame = pixels(width, height)
            if (frame != null && surface.isValid) {
                // Posting a canvas is how a producer hands a buffer to the ImageReader's queue.
                runCatching { surface.unlockCanvasAndPost(surface.lockCanvas(null)) }
            }
            mainHandler.postDelayed(this, REFRESH_MS)
        }
    }

    /** Shows this image on the phone's screen; null shows nothing (no frames). */
    fun show(png: File?) {
        screen = png?.let { ImageIO.read(it) }
    }

    /** The system ends the running projection, as when the user stops the capture. */
    fun endProjection() {
        projection?.endBySystem()
    }

    internal fun attach(mirror: Mirror) {
        displays += mirror
        mainHandler.post(mirror)
    }

    internal fun detach(mirror: Mirror?) {
        displays.remove(mirror)
        mirror?.let(mainHandler::removeCallbacks)
    }

    /** The frame the newest live display holds, for the image being read. */
    internal fun latestFrame(): Mirror? = displays.lastOrNull()

    private fun pixels(width: Int, height: Int): ByteBuffer? {
        val source = screen ?: return null
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(source, 0, 0, width, height, null); dispose() }
        val buffer = ByteBuffer.allocateDirect(width * height * 4)
        for (y in 0 until height) for (x in 0 until width) {
            val argb = scaled.getRGB(x, y)
            buffer.put((argb shr 16).toByte()).put((argb shr 8).toByte()).put(argb.toByte()).put((argb ushr 24).toByte())
        }
        buffer.rewind()
        return buffer
    }
}
