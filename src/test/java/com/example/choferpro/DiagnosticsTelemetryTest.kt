/*
 * Robolectric tests for the diagnostics black box, its public copy and share flow, the delivery of
 * session telemetry to a local TelemetryBatchServer, and the event budget of
 * Field06VisualDiagnostics. setUp points the app at the server through the
 * "choferpro.telemetry.endpoint" system property before anything starts. tearDown first finishes
 * Phone and then clears the property and closes the server, so later tests see neither. The tests
 * poll with Phone.waitFor, because both the logs and the uploads arrive asynchronously.
 */
package com.example.choferpro

import android.content.Intent
import android.net.Uri
import android.os.Environment
import choferpro.backend.TelemetryBatchServer
import choferpro.capture.ScreenStandIn
import com.example.choferpro.Phone.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class DiagnosticsTelemetryTest {
    /**
     * JUnit creates a new test instance per method, so every test gets its own server and its own
     * received list.
     */
    private val server = TelemetryBatchServer()

    @Before
    fun setUp() {
        Phone.reset()
        System.setProperty("choferpro.telemetry.endpoint", server.endpoint)
    }

    @After
    fun tearDown() {
        Phone.finish()
        System.clearProperty("choferpro.telemetry.endpoint")
        server.close()
    }

    @Test
    fun theBlackBoxKeepsTheSessionWithWallTimesAndIsShared() {
        val controller = Phone.mainShell()
        controller.get().tap(R.id.btnCompartirDiagnostico)
        // Before any capture the log is empty, and sharing shows a toast and no chooser.
        assertEquals("Todavía no hay registros de diagnóstico para compartir.", ShadowToast.getTextOfLatestToast())

        Phone.startCapture(controller)
        Phone.waitFor { Phone.blackBox().contains("MEDIAPROJECTION_INICIADA") }
        val black = Phone.blackBox()
        // The public copy is the same text, in the Download folder that MediaStore keeps.
        val publicCopy = File(Environment.getExternalStorageDirectory(), "Download/ChoferPro_Auditoria/blackbox").listFiles()!!.single()
        assertTrue(publicCopy.readText().contains("MEDIAPROJECTION_INICIADA"))
        // The first line begins with a wall time carrying milliseconds and a numeric UTC offset,
        // followed by the SESSION START entry.
        assertTrue(black.lines().first().matches(Regex("""wallTime=\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}[+-]\d{4} .*SESSION START.*""")))

        val shell = Phone.launch().get()
        shell.tap(R.id.btnCompartirDiagnostico)
        val chooser = shadowOf(shell).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real SEND intent inside EXTRA_INTENT, and that intent carries
        // the file's content Uri.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("date.choferpro.nextlab.lab.diagnostico.provider", uri.authority)
        // Reading through the ContentResolver checks that the provider actually serves the file
        // behind the Uri.
        val shared = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(shared.contains("BURBUJA_SERVICE_START"))
    }

    @Test
    fun aSessionsTelemetryReachesTheBatchServerThroughWorkManager() {
        Phone.captureSession("UBER", "tarifaMinima" to "900", "tarifaDeseada" to "1500")
        ScreenStandIn.show(File("src/test/resources/screens/uber_offer_good.png"))
        val app = RuntimeEnvironment.getApplication()
        // Asks the running service for a scan of the offer image placed on screen just above.
        app.startService(Intent(app, BurbujaService::class.java).setAction("ACCION_ESCANEAR"))
        Phone.deliverServices()
        // Uses a longer bound than the other waits, polling until the server has received all four
        // telemetry types.
        Phone.waitFor(60) { server.received.map { it.getString("type") }.toSet().containsAll(setOf("session", "health", "evaluation", "travel")) }

        val travel = server.received.first { it.getString("type") == "travel" }
        assertEquals(12500.0, travel.getDouble("monto_ofrecido"), 0.0)
        assertEquals("UBER", travel.getString("platform"))
        // The travel item and the session item share a session_id, which links the evaluated offer
        // to its session.
        assertEquals(travel.getString("session_id"), server.received.first { it.getString("type") == "session" }.getString("session_id"))
        // Acknowledged items leave the outbox.
        Phone.waitFor { TelemetryV2Outbox(app).use { it.stats().pendingCount } == 0L }
    }

    @Test
    fun eachFieldDiagnosticsSessionHasItsOwnEventBudget() {
        Field06VisualDiagnostics(RuntimeEnvironment.getApplication()).use { diagnostics ->
            diagnostics.start("primera", 1)
            // Uses up the first session's budget exactly, one gate per allowed event.
            repeat(Field06DiagnosticRules.maxEventsPerSession) { diagnostics.gate("E", "n=$it") }
            diagnostics.start("segunda", 2)
        }
        // If the budget carried over, the second start would be logged as skipped for LIMIT, so
        // its absence shows that each session begins with a fresh count.
        assertFalse(ShadowLog.getLogsForTag("CP_FIELD06_DIAG").any { it.msg == "diagnostic_event_skipped reason=LIMIT type=SESSION_START" })
    }
}
