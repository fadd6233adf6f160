/*
 * Robolectric tests of the promotions screen in MainActivity. Each test resets Phone, selects the
 * promotions item of the bottom navigation and then drives the screen's fields and buttons. The
 * tests check the texts shown, the sessions kept by PromotionHistoryStore, the telemetry events
 * saved in shared preferences and the Gong bubble overlay of GongBubbleService. The helpers
 * history, telemetryEvents and startSession are shared by every test. startSession hands over the
 * services that the start tap launched, which the bubble tests need before they look the service
 * up. A single start button toggles, so a second tap stops the running session.
 */
package com.example.choferpro

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.example.choferpro.Phone.tap
import com.example.choferpro.Phone.text
import com.example.choferpro.Phone.type
import com.example.choferpro.promotions.PromotionHistoryStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PromotionsTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Phone.reset()
        activity = Phone.mainShell().get()
        // Selecting this item is what brings up the promotions screen, and Phone.idle runs before
        // any test looks up one of its views.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_promotions
        Phone.idle()
    }

    @After
    fun tearDown() = Phone.finish()

    private fun history() = PromotionHistoryStore(activity).list()

    /**
     * The empty-string default keeps the !! from failing when nothing was recorded, so a contains
     * check on it simply returns false.
     */
    private fun telemetryEvents() =
        activity.getSharedPreferences("NextLabPromotionsTelemetry", Context.MODE_PRIVATE).getString("events", "")!!

    private fun startSession(mode: Int, trips: String, minutes: String) {
        activity.findViewById<RadioButton>(mode).performClick()
        activity.type(R.id.etPromotionTrips, trips)
        activity.type(R.id.etPromotionMinutes, minutes)
        activity.tap(R.id.btnPromotionStart)
        // Run right after the tap, so a test can fetch GongBubbleService as soon as startSession
        // returns.
        Phone.deliverServices()
    }

    @Test
    fun modesHelpAndLiveSummary() {
        // The default summary turns 210 minutes into "3 h 30 min". After 45 is typed, the text
        // reads "45 min" with no hour part.
        assertEquals("11 viajes en 210 minutos = 11 viajes dentro de 3 h 30 min.", activity.text(R.id.txtPromotionParameterSummary))
        activity.findViewById<RadioButton>(R.id.rbPromotionReal).performClick()
        assertTrue(activity.text(R.id.txtPromotionModeHelp).startsWith("Promoción real"))
        activity.type(R.id.etPromotionMinutes, "45")
        assertEquals("11 viajes en 45 minutos = 11 viajes dentro de 45 min.", activity.text(R.id.txtPromotionParameterSummary))
        // With one field empty, the expected text is a prompt instead of a summary.
        activity.type(R.id.etPromotionTrips, "")
        assertEquals("Indicá viajes y minutos para ver el resumen.", activity.text(R.id.txtPromotionParameterSummary))
    }

    @Test
    fun startAndStopASessionWritesHistoryAndTelemetry() {
        // Zero trips are refused with a toast and no session starts, so the next call is the one
        // that starts the first session.
        startSession(R.id.rbPromotionReal, "0", "60")
        assertEquals("Indicá viajes y minutos válidos", ShadowToast.getTextOfLatestToast())

        startSession(R.id.rbPromotionReal, "4", "60")
        assertTrue(activity.text(R.id.txtPromotionStatus).startsWith("Promoción real activa\nObjetivo: 4 viajes"))
        assertEquals("DETENER SESIÓN", activity.text(R.id.btnPromotionStart))
        // The same button, now labelled DETENER SESIÓN, stops the session. The test then expects
        // one history entry marked FINALIZADA and both a start and a stop event in telemetry.
        activity.tap(R.id.btnPromotionStart)
        assertEquals("INICIAR SESIÓN", activity.text(R.id.btnPromotionStart))
        assertEquals(listOf("FINALIZADA"), history().map { it.status })
        assertTrue(telemetryEvents().contains("PROMOTION_SESSION_STARTED") && telemetryEvents().contains("PROMOTION_SESSION_STOPPED"))
    }

    @Test
    fun historyShowsFiveOrAllWithDetailAndRepeatsAGongConfiguration() {
        // Six Gong sessions with targets of 2 to 7 trips are each stopped right after they start,
        // which leaves six history entries.
        repeat(6) { startSession(R.id.rbPromotionGong, "${it + 2}", "30"); activity.tap(R.id.btnPromotionStart) }
        val container = activity.findViewById<android.widget.LinearLayout>(R.id.promotionHistoryContainer)
        // By default the list shows five cards, and btnPromotionHistoryAll brings it up to all
        // six.
        assertEquals(5, container.childCount)
        activity.tap(R.id.btnPromotionHistoryAll)
        assertEquals(6, container.childCount)

        val card = container.getChildAt(0) as android.widget.LinearLayout
        // Child 1 of a card is its detail text. The first button of the card is the detail toggle,
        // which is relabelled OCULTAR DETALLE once it is opened.
        val detail = card.getChildAt(1) as TextView
        val buttons = Phone.views(card).filterIsInstance<Button>()
        buttons.first { it.text == "VER DETALLE" }.performClick()
        assertEquals(View.VISIBLE, detail.visibility)
        assertEquals("OCULTAR DETALLE", buttons.first().text)
        // Typing 99 first shows that repeating a configuration overwrites the fields. Trips must
        // end up as one of the targets from 2 to 7, since the test does not pin which session is
        // listed first.
        activity.type(R.id.etPromotionTrips, "99")
        buttons.first { it.text == "REPETIR CONFIGURACIÓN" }.performClick()
        assertTrue(activity.text(R.id.etPromotionTrips) in (2..7).map(Int::toString))
        assertEquals("30", activity.text(R.id.etPromotionMinutes))
    }

    @Test
    fun gongBubbleRecordsTripsUndoesCollapsesAndHides() {
        // A target of one trip means a single accept and finish pair completes the goal.
        startSession(R.id.rbPromotionGong, "1", "60")
        val service = Phone.service(GongBubbleService::class.java)!!
        // The bubble lives in the service's WindowManager, not in the activity, so it is found
        // through Robolectric's shadow of that window manager.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        val bubble = windows.views.single { it.id == R.id.gongBubbleRoot }
        fun bubbleText(id: Int) = bubble.findViewById<TextView>(id).text.toString()

        // Undo with nothing recorded only shows a toast. After one accept, undo sets the action
        // button back to ACEPTÉ VIAJE.
        bubble.findViewById<Button>(R.id.btnGongBubbleUndo).performClick()
        assertEquals("No hay un registro para deshacer", ShadowToast.getTextOfLatestToast())
        bubble.findViewById<Button>(R.id.btnGongBubbleAction).performClick()
        assertEquals("FINALICÉ VIAJE", bubbleText(R.id.btnGongBubbleAction))
        bubble.findViewById<Button>(R.id.btnGongBubbleUndo).performClick()
        assertEquals("ACEPTÉ VIAJE", bubbleText(R.id.btnGongBubbleAction))

        // Accept and then finish count one trip, so the bubble shows 1/1 and the history entry is
        // marked OBJETIVO COMPLETADO.
        bubble.findViewById<Button>(R.id.btnGongBubbleAction).performClick()
        bubble.findViewById<Button>(R.id.btnGongBubbleAction).performClick()
        assertTrue(bubbleText(R.id.txtGongBubbleProgress).startsWith("1/1 viajes"))
        assertEquals("Objetivo completado", bubbleText(R.id.txtGongBubbleState))
        assertEquals(listOf("OBJETIVO COMPLETADO"), history().map { it.status })

        // A tap on the bubble root collapses it by hiding the action button (GONE), and a second
        // tap shows the button again.
        bubble.performClick()
        assertEquals(View.GONE, bubble.findViewById<View>(R.id.btnGongBubbleAction).visibility)
        bubble.performClick()
        assertEquals(View.VISIBLE, bubble.findViewById<View>(R.id.btnGongBubbleAction).visibility)

        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_promotions
        // Tapping start on the promotions tab stops the session. Once the services are handed
        // over, GongBubbleService is gone and its bubble has been removed from the window manager.
        activity.tap(R.id.btnPromotionStart)
        Phone.deliverServices()
        assertNull(Phone.service(GongBubbleService::class.java))
        assertFalse(windows.views.contains(bubble))
    }

    @Test
    fun theGongBubbleKeepsTickingWhenItsSessionStartsAfterTheServiceWasCreated() {
        // The service may already run, its bubble hidden, when the Gong session starts.
        GongBubbleService.start(activity)
        Phone.deliverServices()
        startSession(R.id.rbPromotionGong, "3", "60")
        val progress = Phone.overlay(R.id.gongBubbleRoot)!!.findViewById<TextView>(R.id.txtGongBubbleProgress)
        // The text is blanked first, so after one second of main-looper time the "0/3 viajes" it
        // shows can only come from the bubble's own update.
        progress.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(progress.text.startsWith("0/3 viajes"))
    }
}
