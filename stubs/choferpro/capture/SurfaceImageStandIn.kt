// Stand-in for the ImageReader's image buffers (see ScreenStandIn.kt): the planes of an image
// that a virtual display produced hold the mirrored screen as RGBA_8888 bytes.
package choferpro.capture

import android.media.Image
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import java.nio.ByteBuffer

/**
 * Planes are always one buffer whose row stride is exactly width times 4; real RGBA_8888 images
 * may pad rows, so their row stride can be larger.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class SurfaceImageStandIn : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var realImage: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Array<Image.Plane>? {
        val mirror = ScreenStandIn.latestFrame() ?: return null
        val frame = mirror.frame ?: return null
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val constructor = planeClass.getDeclaredConstructor(realImage.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
        constructor.isAccessible = true
        val planes = java.lang.reflect.Array.newInstance(planeClass, 1)
        java.lang.reflect.Array.set(planes, 0, constructor.newInstance(realImage, mirror.width * 4, 4, frame.duplicate()))
        @Suppress("UNCHECKED_CAST")
        return planes as Array<Image.Plane>
    }
}
