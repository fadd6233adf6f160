package com.example.choferpro

import android.widget.CheckBox
import androidx.work.WorkInfo
import androidx.work.WorkManager
import choferpro.backend.ZoneCatalogServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZoneCatalogSyncTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = ZoneCatalogServer(File("stubs/choferpro/backend/zone-catalog.json"))
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Phone.reset()
        // Set before the shell starts, so the startup sync already reads this URL.
        System.setProperty("choferpro.catalog.url", server.url)
    }

    @After
    fun tearDown() {
        Phone.finish()
        System.clearProperty("choferpro.catalog.url")
        server.close()
    }

    /**
     * The single WorkInfo of the unique startup work, or null when none has been enqueued.
     */
    private fun startupSync(): WorkInfo? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("destination-zone-catalog-startup").get().singleOrNull()

    @Test
    fun theStartSyncsTheCatalogThatTheDialogAndResolverUse() {
        // Before the activity starts the fallback is at version 1. Launching the shell syncs it up
        // to the served version 2.
        assertEquals(1, DestinationZoneCatalogRepository.current(app).version)
        val activity = Phone.mainShell().get()
        Phone.waitFor { DestinationZoneCatalogRepository.current(app).version == 2 }

        activity.findViewById<android.view.View>(R.id.btnSeleccionarBarrios).performClick()
        Phone.idle()
        // The zone dialog lists six checkboxes, among them Vicente López from the synced file.
        val zones = Phone.views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<CheckBox>()
        assertTrue(zones.any { it.text == "Vicente López" })
        assertEquals(6, zones.size)

        // A street and height rule of the synced catalog places an address with no zone name in it.
        val observation = DestinationZoneResolver.resolve("Av. Maipú 1800", 90, null, DestinationZoneCatalogRepository.current(app))
        assertEquals("VICENTE_LOPEZ", observation.zoneId)
    }

    @Test
    fun onlyANewerVersionIsStoredAndTheEtagSavesTheDownload() {
        assertTrue(DestinationZoneCatalogRepository.refreshFromServer(app))
        val storedEtag = server.etag
        // A second refresh sends the stored ETag as If-None-Match and still returns true.
        assertTrue(DestinationZoneCatalogRepository.refreshFromServer(app))
        assertEquals(storedEtag, server.lastIfNoneMatch)

        // The published catalog is an older version 1 with Retiro in place of Recoleta. The
        // refresh succeeds, yet version 2 and RECOLETA remain stored.
        server.publish(File("stubs/choferpro/backend/zone-catalog.json").readText().replace("\"catalogVersion\": 2", "\"catalogVersion\": 1").replace("Recoleta", "Retiro"))
        assertTrue(DestinationZoneCatalogRepository.refreshFromServer(app))
        assertEquals(2, DestinationZoneCatalogRepository.current(app).version)
        assertTrue(DestinationZoneCatalogRepository.current(app).zones.any { it.id == "RECOLETA" })

        server.publish(File("stubs/choferpro/backend/zone-catalog.json").readText().replace("\"catalogVersion\": 2", "\"catalogVersion\": 3"))
        assertTrue(DestinationZoneCatalogRepository.refreshFromServer(app))
        // The ETag sent is still the one from version 2, so the ETag of the refused version 1 was
        // never kept. After version 3 is stored, the next refresh sends the new ETag.
        assertEquals(storedEtag, server.lastIfNoneMatch)
        assertEquals(3, DestinationZoneCatalogRepository.current(app).version)
        DestinationZoneCatalogRepository.refreshFromServer(app)
        assertEquals(server.etag, server.lastIfNoneMatch)
    }

    @Test
    fun aFailedFetchIsRetriedAndTheFallbackStays() {
        // With every fetch answered 500, the startup work runs at least once and is left ENQUEUED
        // for another try, while the catalog stays at fallback version 1.
        server.failWith = 500
        Phone.mainShell()
        Phone.waitFor { (startupSync()?.runAttemptCount ?: 0) >= 1 }
        assertEquals(WorkInfo.State.ENQUEUED, startupSync()!!.state)
        assertEquals(1, DestinationZoneCatalogRepository.current(app).version)
    }
}
