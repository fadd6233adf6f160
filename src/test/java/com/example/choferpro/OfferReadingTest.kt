package com.example.choferpro

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import choferpro.capture.ScreenStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** A phone screen of 720 x 1560 pixels, the size the offer screens were made at. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class OfferReadingTest {

    @Before
    fun setUp() = Phone.reset()

    @After
    fun tearDown() = Phone.finish()

    private fun wake(action: String = "ACCION_ESCANEAR") {
        val app = RuntimeEnvironment.getApplication()
        app.startService(Intent(app, BurbujaService::class.java).setAction(action))
        Phone.deliverServices()
    }

    private fun show(screen: String) = ScreenStandIn.show(File("src/test/resources/screens/$screen.png"))

    private fun bubble(): View = Phone.overlay(R.id.bubbleRoot)!!

    private fun text(id: Int) = bubble().findViewById<TextView>(id).text.toString()

    private fun color(id: Int) = String.format("#%06X", bubble().findViewById<TextView>(id).currentTextColor and 0xFFFFFF)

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
        readOffer("uber_offer_bad")
        assertEquals("RECHAZAR", text(R.id.txtRenglon1))
        assertEquals("$ 4.800", text(R.id.txtRenglon2))
        assertEquals("#FF4444", color(R.id.txtPorKm))
    }

    @Test
    fun didiNormalOfferPerHourWithTheTrustedZoneChip() {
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
}
