/*
 * Reads offer screens end to end. A PNG is handed to ScreenStandIn and BurbujaService is woken
 * with an intent. The bubble the service adds to the window manager is then checked for its lines,
 * figures and colours. Each offer test first opens a capture session through Phone.captureSession
 * with the platform and fares, since offers are judged against the saved preferences. The last
 * tests call the price parsing, card segmentation, OCR ownership and rescue policy directly with
 * built inputs.
 */
package com.example.choferpro

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import choferpro.capture.ScreenStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.google.mlkit.vision.text.Text
import java.io.File
import java.time.Duration

/** A phone screen of 720 x 1560 pixels, the size the offer screens were made at. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class OfferReadingTest {

    @Before
    fun setUp() = Phone.reset()

    @After
    fun tearDown() = Phone.finish()

    /**
     * Starts BurbujaService with the given action, then lets Phone.deliverServices hand the intent
     * to the service, because Robolectric only records startService calls.
     */
    private fun wake(action: String = "ACCION_ESCANEAR") {
        val app = RuntimeEnvironment.getApplication()
        app.startService(Intent(app, BurbujaService::class.java).setAction(action))
        Phone.deliverServices()
    }

    private fun show(screen: String) = ScreenStandIn.show(File("src/test/resources/screens/$screen.png"))

    /**
     * Throws if the service never added its bubble to the window manager.
     */
    private fun bubble(): View = Phone.overlay(R.id.bubbleRoot)!!

    private fun text(id: Int) = bubble().findViewById<TextView>(id).text.toString()

    /**
     * Masking with 0xFFFFFF drops the alpha byte, so a text colour of 0xFF00FF66 prints as
     * #00FF66.
     */
    private fun color(id: Int) = String.format("#%06X", bubble().findViewById<TextView>(id).currentTextColor and 0xFFFFFF)

    /**
     * The screen is set before the wake so the scan reads it, and the wait returns once the bubble
     * is shown.
     */
    private fun readOffer(screen: String) {
        show(screen)
        wake()
        Phone.waitFor { bubble().visibility == View.VISIBLE }
    }

    @Test
    fun uberOffersAreJudgedAgainstTheFaresPerKm() {
        Phone.captureSession("UBER", "tarifaMinima" to "900", "tarifaDeseada" to "1500")
        readOffer("uber_offer_good")
        assertEquals("ACEPTAR", text(R.id.txtRenglon1))
        assertEquals("$ 12.500", text(R.id.txtRenglon2))
        assertEquals("$/km: $1894", text(R.id.txtPorKm))
        assertEquals("#00FF66", color(R.id.txtPorKm))
        assertEquals("19 min (6.6 km) total", text(R.id.txtRenglon4))

        // The bubble hides by its timer, then the next offer is read.
        Phone.waitFor { bubble().visibility != View.VISIBLE }
        // Waiting for the first bubble to hide keeps this readOffer from returning early on the
        // previous offer's still-visible bubble.
        readOffer("uber_offer_bad")
        assertEquals("RECHAZAR", text(R.id.txtRenglon1))
        assertEquals("$ 4.800", text(R.id.txtRenglon2))
        assertEquals("#FF4444", color(R.id.txtPorKm))
    }

    @Test
    fun didiNormalOfferPerHourWithTheTrustedZoneChip() {
        // Hour mode with hourly fares, plus a trusted neighbourhood saved under the same key the
        // operation tab's dialog writes.
        Phone.captureSession("DIDI", "modoCalculo" to "HORA", "horaMinima" to "20000", "horaDeseada" to "30000")
        RuntimeEnvironment.getApplication().getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)
            .edit().putStringSet("destinosBarriosConfianza", setOf("PALERMO")).commit()
        readOffer("didi_offer_normal")
        assertEquals("ANALIZAR", text(R.id.txtRenglon1))
        assertEquals("$ 9.800", text(R.id.txtRenglon2))
        assertEquals("$/h: $25565", text(R.id.txtPorHora))
        assertEquals("#FFCC00", color(R.id.txtPorHora))
        assertEquals("Palermo", text(R.id.txtZonaDestino))
        assertEquals(View.VISIBLE, bubble().findViewById<View>(R.id.txtZonaDestino).visibility)

        // The not-visible action hides the bubble; this is checked right after deliverServices,
        // without waiting.
        wake(ChoferAccessibilityService.ACCION_DIDI_NO_VISIBLE)
        assertFalse(bubble().visibility == View.VISIBLE)
    }

    @Test
    fun didiPtpOfferSuggestsTheCheapestAlternativeThatMeetsTheTarget() {
        Phone.captureSession("DIDI", "tarifaMinima" to "700", "tarifaDeseada" to "900")
        readOffer("didi_offer_ptp")
        // Target: (700 + 900) / 2 per km over 9.5 km = 7.600; $ 8.000 is the cheapest alternative above it.
        assertEquals("ACEPTAR 8.000", text(R.id.txtMetricasDidi))
        assertEquals("$ 8.000", text(R.id.txtRenglon2))
        // No trusted neighbourhood is saved in this test, and the zone chip stays hidden.
        assertTrue(bubble().findViewById<View>(R.id.txtZonaDestino).visibility != View.VISIBLE)
    }

    @Test
    fun aScreenWithoutAnOfferShowsNoBubble() {
        Phone.captureSession("UBER", "tarifaMinima" to "900", "tarifaDeseada" to "1500")
        show("no_offer")
        wake()
        // The capture service writes why it stayed silent to the black box.
        Phone.waitFor { Phone.blackBox().contains("UBER_SIN_OFERTA") }
        assertFalse(bubble().visibility == View.VISIBLE)
    }

    @Test
    fun anUberPriceWithCentsKeepsItsDecimalComma() {
        // The offer card's lines, with their tops in a card 1000 pixels high.
        val lines = listOf("UberX" to 80, "$ 12.500,50" to 230, "A 4 min (1,2 km)" to 500, "Viaje: 15 min (5,4 km)" to 680, "Aceptar" to 940).map { (texto, top) ->
            UberPassiveOcrAnalyzer.line(texto, UberOcrBounds(40, top, 680, top + 40))
        }
        // The card is 720 by 1000 pixels. In the price, the dot groups thousands and the comma
        // marks decimals, so it reads as 12500.5.
        assertEquals(12500.5, UberPipeline.process(lines, 720, 1000).economyResult.metrics!!.revenue, 0.001)
    }

    @Test
    fun aRadarLineBesideTheNextServiceNameBelongsToThatCard() {
        // Coordinates are fractions of the screen, and each line is 0.4 wide from its left edge.
        fun line(text: String, top: Double, bottom: Double, left: Double = 0.05) = UberGeometricOcrLine(text, left, top, left + 0.4, bottom)
        // The second card's price starts at 0.49, above its service name at 0.50, and sits to the
        // right at 0.55. Ordering by height alone would place it before that card.
        val lines = listOf(
            line("UberX", 0.10, 0.14), line("ARS 5.000", 0.15, 0.18), line("A 3 min (1 km)", 0.19, 0.22), line("Viaje: 10 min (4 km)", 0.23, 0.26),
            line("Uber Priority", 0.50, 0.56), line("ARS 7.000", 0.49, 0.55, left = 0.55), line("A 5 min (2 km)", 0.58, 0.61), line("Viaje: 12 min (6 km)", 0.62, 0.65),
        )
        val segmentation = RadarCardSegmenter.segment(lines)
        // The segmenter must resolve this layout without flagging it ambiguous.
        assertFalse(segmentation.ambiguous)
        assertTrue(segmentation.cards[1].lines.any { it.text == "ARS 7.000" })
    }

    @Test
    fun aCancelledOcrRequestThatNeverCompletesFreesTheOwnerAtItsTimeout() {
        val silent = object : OcrExecutionBackend {
            // A backend that never calls onSuccess, onFailure or onComplete, and returns a task
            // with an empty body.
            override fun process(input: OcrInput, onSuccess: (Text) -> Unit, onFailure: (Exception) -> Unit, onComplete: () -> Unit) = OcrExecutionTask {}
            override fun close() = Unit
        }
        val owner = OcrExecutionOwner({ true }, { _, _ -> true }, silent, { silent }, Handler(Looper.getMainLooper()))
        val context = OcrRequestContext(SessionEpoch(1))
        val input = object : OcrInput { override fun release() = Unit }
        // The first submit gets a handle and is cancelled at once; since no completion is ever
        // reported, the owner still holds it.
        owner.cancel(owner.submit(context, input, {}, {})!!)
        // A null handle means the owner refused the new request while the cancelled one is
        // outstanding.
        assertNull(owner.submit(context, input, {}, {}))
        // Seven seconds of main-looper time pass, past the owner's timeout, which frees it for the
        // next submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertNotNull(owner.submit(context, input, {}, {}))
    }

    @Test
    fun aRescueReportedAfterTheScreenChangedLeavesTheNewWindowItsOwnRescue() {
        val policy = StableOcrRescuePolicy()
        fun screen(light: Double) = VisualFirstFeatures(light, 0.2, 0.3, 0.1, 0.0, 0, 48)
        policy.observe(0, screen(0.5), quickWake = false, lifecycleEligible = true, busy = false)
        // At 1,500 ms after the first look, with the screen unchanged, the policy asks for a
        // rescue.
        assertTrue(policy.observe(1_500, screen(0.5), quickWake = false, lifecycleEligible = true, busy = false).shouldRequest)
        // The screen changes before the rescue's start is reported.
        policy.observe(1_600, screen(0.7), quickWake = false, lifecycleEligible = true, busy = false)
        policy.markRequestResult(started = true)
        // At 3,100 ms, which is 1,500 ms after the change at 1,600, the new screen gets its own
        // rescue even though the late report belonged to the old one.
        assertTrue(policy.observe(3_100, screen(0.7), quickWake = false, lifecycleEligible = true, busy = false).shouldRequest)
    }
}
