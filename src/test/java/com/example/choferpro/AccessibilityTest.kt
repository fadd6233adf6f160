/*
 * Robolectric tests that feed synthetic AccessibilityEvents to ChoferAccessibilityService and
 * inspect the service intents it starts in reply. setUp creates the service, connects it through
 * reflection and lets 2 s of main-looper time pass. node builds nested AccessibilityNodeInfo
 * trees. feed wraps a package, a class and an optional source tree into an event, delivers it and
 * idles. sent drains the started-service queue, so each call returns only the intents started
 * since the previous call. Timing rules are exercised by moving the looper clock with advance:
 * Uber wake debouncing, DiDi visibility changes, scan cooldown, timbre coalescing and the overlay
 * scan over a navigation app. The last two tests run an Uber wake through a full session and check
 * that the profiler sees the service as enabled.
 */
package com.example.choferpro

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import choferpro.capture.ScreenStandIn
import com.example.choferpro.platform.PlatformRuntimeProfiler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AccessibilityTest {
    /**
     * A new service is created and connected for every test in setUp.
     */
    private lateinit var service: ChoferAccessibilityService

    @Before
    fun setUp() {
        Phone.reset()
        // Android binds the service declared in the manifest and then connects it.
        service = Robolectric.buildService(ChoferAccessibilityService::class.java).create().get()
        // The method is not public, so it is made accessible and called through reflection.
        ChoferAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Lets any main-looper work posted on connection run before the first event arrives.
        advance(2_000)
    }

    @After
    fun tearDown() = Phone.finish()

    /**
     * The main looper is paused, so moving its clock is how tests cross debounce, cooldown and
     * delay windows.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun node(className: String, text: String? = null, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            this.className = className
            this.text = text
            // Children are attached through the shadow, which builds a tree that a service can
            // walk from the source node.
            children.forEach { shadowOf(this).addChild(it) }
        }

    private fun feed(type: Int, pkg: String, className: String = "android.widget.FrameLayout", source: AccessibilityNodeInfo? = null) {
        val event = AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            this.className = className
            // Only content-change events carry a change type, and they are marked as subtree
            // changes.
            if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
        }
        // setSource on a record takes a View, so the shadow attaches the node tree directly.
        source?.let { Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(it) }
        service.onAccessibilityEvent(event)
        Phone.idle()
    }

    /**
     * nextStartedService removes what it returns and gives null when the queue is empty, which
     * ends the sequence. A call with nothing new returns an empty list.
     */
    private fun sent(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()

    /**
     * A getter, so each use builds fresh nodes: a price text, a time and distance text, and a
     * button label.
     */
    private val offerSubtree get() = node("android.widget.LinearLayout", null,
        node("android.widget.TextView", "$ 9.800"), node("android.widget.TextView", "5 min (1,6 km)"), node("android.widget.TextView", "Aceptar"))

    @Test
    fun uberEventsWakeTheCaptureServiceDebounced() {
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.ubercab.driver")
        // single() also asserts that exactly one intent was started for the first Uber event.
        val wake = sent().single()
        assertEquals(ChoferAccessibilityService.ACCION_UBER_PASSIVE_WAKE, wake.action)
        assertEquals(8, wake.getStringExtra(ChoferAccessibilityService.EXTRA_UBER_CAPTURE_ID)!!.length)
        advance(500)
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.ubercab.driver")
        // 500 ms after the first wake a second event sends nothing. After another 600 ms, 1,100 ms
        // in total, a state change sends one again.
        assertTrue(sent().isEmpty())
        advance(600)
        feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.ubercab.driver")
        assertEquals(1, sent().size)
    }

    @Test
    fun didiComingUpAndGoingAwayIsReported() {
        feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.didiglobal.driver")
        val entering = sent()
        // Entering DiDi sends the visibility notice followed by a scan flagged as an entry.
        assertEquals(listOf(ChoferAccessibilityService.ACCION_DIDI_VISIBLE, "ACCION_ESCANEAR"), entering.map { it.action })
        assertTrue(entering[1].getBooleanExtra(ChoferAccessibilityService.EXTRA_ENTRADA_DIDI, false))
        feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.didiglobal.driver")
        // Another state change inside DiDi sends nothing, because only a change of foreground app
        // counts.
        assertTrue(sent().isEmpty())
        feed(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.whatsapp")
        // Leaving DiDi for any other package sends a single not-visible notice.
        assertEquals(listOf(ChoferAccessibilityService.ACCION_DIDI_NO_VISIBLE), sent().map { it.action })
    }

    @Test
    fun didiOfferTextRequestsAScanWithItsCooldown() {
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.didiglobal.driver", "android.widget.LinearLayout", offerSubtree)
        assertEquals(listOf("ACCION_ESCANEAR"), sent().map { it.action })
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.didiglobal.driver", "android.widget.LinearLayout", offerSubtree)
        // An identical offer right away falls inside the cooldown. After 1,600 ms the same offer
        // triggers one scan again.
        assertTrue(sent().isEmpty())
        advance(1_600)
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.didiglobal.driver", "android.widget.LinearLayout", offerSubtree)
        assertEquals(1, sent().size)
    }

    @Test
    fun didiTimbreSendsItsWakeAfterTheDelayAndCoalescesRepeats() {
        // A frame holding two bare views with no text is the shape the service treats as a timbre.
        fun timbre() = node("android.widget.FrameLayout", null, node("android.view.View"), node("android.view.View"))
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.didiglobal.driver", source = timbre())
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.didiglobal.driver", source = timbre())
        // Two timbres in a row produce nothing at first. After 500 ms a single wake with id 1 is
        // sent, so the repeats were merged.
        assertTrue(sent().isEmpty())
        advance(500)
        val wake = sent().single()
        assertEquals(ChoferAccessibilityService.ACCION_TIMBRE_A11Y, wake.action)
        assertEquals(1L, wake.getLongExtra(ChoferAccessibilityService.EXTRA_TIMBRE_A11Y_ID, -1))
    }

    @Test
    fun didiOverANavigationAppRequestsTheOverlayScan() {
        val maps = AccessibilityWindowInfo.obtain()
        // The window list holds one window whose root belongs to com.waze, so DiDi appears over
        // that app.
        shadowOf(maps).setRoot(AccessibilityNodeInfo.obtain().apply { packageName = "com.waze" })
        shadowOf(service).setWindows(listOf(maps))
        // Only the price text is present, but with the navigation window listed a scan is still
        // requested.
        val partial = node("android.widget.LinearLayout", null, node("android.widget.TextView", "$ 9.800"))
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.didiglobal.driver", "android.widget.LinearLayout", partial)
        assertEquals(listOf("ACCION_ESCANEAR"), sent().map { it.action })
    }

    @Test
    fun anUberWakeInARunningSessionShowsTheOffer() {
        // Starts a UBER capture session with tarifaMinima 900 and tarifaDeseada 1500, and shows an
        // offer image on the captured screen.
        Phone.captureSession("UBER", "tarifaMinima" to "900", "tarifaDeseada" to "1500")
        ScreenStandIn.show(File("src/test/resources/screens/uber_offer_good.png"))
        feed(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.ubercab.driver")
        // Delivers the wake to BurbujaService, then waits until the overlay bubble is visible. The
        // black box records which action caused it.
        Phone.deliverServices()
        Phone.waitFor { Phone.overlay(R.id.bubbleRoot)?.visibility == View.VISIBLE }
        assertTrue(Phone.blackBox().contains("action=${ChoferAccessibilityService.ACCION_UBER_PASSIVE_WAKE}"))
    }

    @Test
    fun theProfilerFindsTheServiceAsTheSystemRecordsIt() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // Writes the service into the enabled list in the flattened component form the system
        // uses, which is the form the profiler has to match.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app, ChoferAccessibilityService::class.java).flattenToString())
        assertTrue(PlatformRuntimeProfiler.snapshot(app, projectionConsentGranted = true, projectionSessionActive = true).accessibilityEnabled)
    }
}
