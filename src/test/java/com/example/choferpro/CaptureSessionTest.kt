/*
 * Robolectric tests for the screen-capture session run by BurbujaService: starting it from the
 * main shell and stopping it, the projection ending without the user, a wake that arrives with no
 * session, refused consent, a frame reaching ObservationRuntime, and a retry cancelled after its
 * post was taken. setUp places map_blue.png on the captured screen, so every capture reads that
 * image unless a test replaces it. Most tests drive the app through Phone, then call
 * deliverServices and idle so that started services and posted work run before the asserts. The
 * last two tests build ProjectionLifecycleOwner, ObservationRuntime and RetryScheduler directly,
 * without the UI.
 */
package com.example.choferpro

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import choferpro.capture.ScreenStandIn
import com.example.choferpro.Phone.tap
import com.example.choferpro.Phone.text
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CaptureSessionTest {

    @Before
    fun setUp() {
        Phone.reset()
        ScreenStandIn.show(File("src/test/resources/screens/map_blue.png"))
    }

    @After
    fun tearDown() = Phone.finish()

    /**
     * Notifications currently posted by the app, read through the shadow NotificationManager.
     */
    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The same preference file the app uses, read here to check the flag left when a session ends
     * on its own.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)

    @Test
    fun startRunsTheSessionAndStopReleasesIt() {
        val controller = Phone.mainShell()
        Phone.startCapture(controller)
        // The shell closes itself once capture has started.
        assertTrue(controller.get().isFinishing)
        val service = Phone.service(BurbujaService::class.java)
        assertNotNull(service)
        assertTrue(BurbujaService.capturaEstaOperativa())
        assertEquals("ChoferPro activo", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

        val reopened = Phone.launch().get()
        assertEquals("DETENER", reopened.text(R.id.btnSistema))
        assertEquals("ChoferPro activo", reopened.text(R.id.txtEstadoSistema))
        assertEquals("Analizando ofertas en tiempo real", reopened.text(R.id.txtEstadoDetalle))
        // The platform can't change while the capture runs.
        reopened.findViewById<android.widget.RadioButton>(R.id.rbPlataformaUber).performClick()
        assertEquals("Detené ChoferPro antes de cambiar de plataforma", ShadowToast.getTextOfLatestToast())
        // After the refused tap the saved choice still loads as DIDI, so the click did not change
        // it.
        assertEquals(DriverPlatform.DIDI, DriverPlatformSelection.load(reopened))

        reopened.tap(R.id.btnSistema)
        Phone.deliverServices()
        // Runs the stop and then 300 ms of looper time so the delayed teardown finishes before the
        // service and notifications are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(Phone.service(BurbujaService::class.java))
        assertFalse(BurbujaService.capturaEstaOperativa())
        assertEquals("INICIAR", reopened.text(R.id.btnSistema))
        assertEquals("ChoferPro detenido", reopened.text(R.id.txtEstadoSistema))
        // A stop by the user leaves no notification, unlike a capture that ends by itself.
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun captureEndingOnItsOwnNotifiesAndTheNotificationResumes() {
        Phone.startCapture(Phone.mainShell())
        // Ends the projection from outside the app. The service then stops, sets the ended flag
        // and posts exactly one notification.
        ScreenStandIn.endProjection()
        Phone.idle()
        Phone.deliverServices()
        assertNull(Phone.service(BurbujaService::class.java))
        assertTrue(prefs().getBoolean("mediaProjection_last_session_ended", false))
        val notification = notifications().single()
        // savedIntent is the Intent that tapping the notification would start, and launching with
        // it opens the resume state.
        val tapped = shadowOf(notification.contentIntent).savedIntent

        val reopened = Phone.launch(tapped).get()
        assertEquals("REANUDAR", reopened.text(R.id.btnSistema))
        assertEquals("ChoferPro pausado", reopened.text(R.id.txtEstadoSistema))
        // The notification's resume asks for the screen-capture consent again.
        val consent = shadowOf(reopened).nextStartedActivityForResult
        assertNotNull(consent)
        // Answers the consent request with RESULT_OK and an empty Intent. Delivering services
        // afterwards restarts capture.
        shadowOf(reopened).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        Phone.idle()
        Phone.deliverServices()
        assertTrue(BurbujaService.capturaEstaOperativa())
    }

    @Test
    fun wakeWithoutASessionPostsTheNotificationAndStops() {
        val app = RuntimeEnvironment.getApplication()
        // Sends a wake straight to the service while no session exists. It posts one notification
        // and does not stay running.
        app.startService(Intent(app, BurbujaService::class.java).setAction(ChoferAccessibilityService.ACCION_UBER_PASSIVE_WAKE))
        Phone.deliverServices()
        assertNull(Phone.service(BurbujaService::class.java))
        assertEquals(1, notifications().size)
    }

    @Test
    fun refusedConsentShowsTheMessageAndStartsNothing() {
        // consent = false makes the consent request come back refused.
        Phone.startCapture(Phone.mainShell(), consent = false)
        assertEquals(
            "La captura de pantalla es necesaria para analizar las ofertas. Podés intentarlo de nuevo al iniciar.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertNull(Phone.service(BurbujaService::class.java))
    }

    @Test
    fun aFrameOfTheCapturedScreenReachesTheObservationRuntime() {
        val app = RuntimeEnvironment.getApplication()
        val sessions = SessionCoordinator()
        val session = sessions.start()
        // A 90 by 160 display at 160 dpi keeps the virtual frames small.
        val metrics = DisplayMetrics().apply { widthPixels = 90; heightPixels = 160; densityDpi = 160 }
        val owner = ProjectionLifecycleOwner(app, Handler(Looper.getMainLooper()), { metrics }, {})
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        // Passes the session's epoch, tying the projection to that session.
        owner.start(Activity.RESULT_OK, consent, session.epoch.value)
        val runtime = ObservationRuntime(sessions)
        // frameSource is only set once start succeeded, so the assertion that it is not null
        // doubles as a check on start.
        assertTrue(runtime.start(session, owner.frameSource!!))

        var pixel = 0
        // Copies a 10 by 10 corner of each frame and keeps its pixel at (5, 5). The observer
        // returns false.
        runtime.observe("test") { lease -> pixel = lease.payload.copyBitmap(android.graphics.Rect(0, 0, 10, 10)).getPixel(5, 5); false }
        // One REFRESH_MS of looper time produces one frame from the screen set in setUp, and the
        // asserted colour comes from that image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenStandIn.REFRESH_MS))
        assertEquals(android.graphics.Color.rgb(20, 60, 200), pixel)
        // The runtime is closed before the owner that supplies its frames.
        runtime.close()
        owner.close()
    }

    @Test
    fun aRetryCancelledAfterItsPostWasTakenDoesNotRun() {
        val taken = mutableListOf<Runnable>()
        // The handler takes the post at once, as if its looper had dequeued it before the cancel.
        val handler = object : Handler(Looper.getMainLooper()) {
            // Keeps each posted Runnable and does not queue it, so cancel cannot remove it from
            // the looper.
            override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean = taken.add(msg.callback)
        }
        val retries = RetryScheduler(handler)
        var runs = 0
        retries.schedule("ocr", 100) { runs++ }
        retries.cancel("ocr")
        // Running the kept post by hand after cancel must do nothing, so the scheduled block has
        // to check for cancellation itself.
        taken.single().run()
        assertEquals(0, runs)
    }
}
