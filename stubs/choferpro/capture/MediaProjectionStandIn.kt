// Stand-in for the screen-capture device (see ScreenStandIn.kt): Robolectric shadows of
// MediaProjectionManager, MediaProjection and VirtualDisplay, registered by the example and the
// tests in robolectric.properties. The user's consent (RESULT_OK with its Intent) gives a
// projection; its virtual display mirrors ScreenStandIn into the Surface it is given.
package choferpro.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Any non-null Intent with RESULT_OK gives a projection here, while the real manager returns null
 * when the Intent lacks the projection token extra.
 */
@Implements(MediaProjectionManager::class)
class MediaProjectionManagerStandIn {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null
        return ReflectionHelpers.callConstructor(
            MediaProjection::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
            ClassParameter.from(IMediaProjection::class.java, null),
            ClassParameter.from(DisplayManager::class.java, null),
        )
    }
}

@Implements(MediaProjection::class)
class MediaProjectionStandIn {
    @RealObject
    private lateinit var real: MediaProjection
    private val callbacks = LinkedHashMap<MediaProjection.Callback, Handler>()
    private var mirror: ScreenStandIn.Mirror? = null
    private var stopped = false

    @Implementation
    protected fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager?) {
        ScreenStandIn.projection = this
    }

    @Implementation
    protected fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks[callback] = handler ?: Handler(Looper.getMainLooper())
    }

    @Implementation
    protected fun unregisterCallback(callback: MediaProjection.Callback) {
        callbacks.remove(callback)
    }

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        // No callback is required and a second call only replaces the old mirror; for apps
        // targeting Android 14 and later, the real method throws instead.
        if (stopped || surface == null) return null
        ScreenStandIn.detach(mirror)
        val display = ReflectionHelpers.callConstructor(
            VirtualDisplay::class.java,
            ClassParameter.from(DisplayManagerGlobal::class.java, null),
            ClassParameter.from(Display::class.java, null),
            ClassParameter.from(IVirtualDisplayCallback::class.java, null),
            ClassParameter.from(Surface::class.java, surface),
        )
        val newMirror = ScreenStandIn.Mirror(surface, width, height)
        Shadow.extract<VirtualDisplayStandIn>(display).mirror = newMirror
        mirror = newMirror
        ScreenStandIn.attach(newMirror)
        return display
    }

    @Implementation
    protected fun stop() {
        if (stopped) return
        stopped = true
        ScreenStandIn.detach(mirror)
        if (ScreenStandIn.projection === this) ScreenStandIn.projection = null
        callbacks.toList().forEach { (callback, handler) -> handler.post { callback.onStop() } }
    }

    internal fun endBySystem() = stop()
}

@Implements(VirtualDisplay::class)
class VirtualDisplayStandIn {
    internal var mirror: ScreenStandIn.Mirror? = null

    @Implementation
    protected fun release() {
        ScreenStandIn.detach(mirror)
        mirror = null
    }
}
