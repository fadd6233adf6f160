// Stand-in for the phone's thermal service, which Robolectric's phone lacks: PowerManager's
// executor form of addThermalStatusListener keeps the listener with Robolectric's own shadow, as
// the one-argument form does. Registered with the other shadows in robolectric.properties.
package choferpro.device

import android.os.PowerManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.Executor

@Implements(PowerManager::class)
class ThermalServiceStandIn : ShadowPowerManager() {
    /**
     * The executor is dropped, while the real method calls the listener on it.
     */
    @Implementation
    protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) {
        addThermalStatusListener(listener)
    }
}
