/*
 * Launches MainActivity with BackendStandIn reset and no Firebase user, then checks that the
 * identity screen opens and that the periodic destination-zone catalog work is enqueued. Unlike
 * the other tests, it only sets up the startup provider and does not call Phone.reset.
 */
package com.example.choferpro

import android.widget.Button
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import choferpro.backend.BackendStandIn
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Before
    fun startManifestProviders() {
        BackendStandIn.reset()
        FirebaseAuth.getInstance().signOut()
        // Runs androidx.startup's InitializationProvider as the manifest would, so WorkManager is
        // initialised before the activity asks for it.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    @After
    fun tearDown() = Phone.finish()

    @Test
    fun launcherStartShowsIdentityScreenAndSchedulesCatalogSync() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Elegí cómo querés continuar.", activity.findViewById<TextView>(R.id.txtIdentityEstado).text.toString())
        assertEquals("INICIAR SESIÓN", activity.findViewById<Button>(R.id.btnIdentityIngresar).text.toString())
        assertEquals("CREAR CUENTA", activity.findViewById<Button>(R.id.btnIdentityCrear).text.toString())
        // getWorkInfosForUniqueWork returns a future and get blocks on it; a non-empty list means
        // the launch enqueued the work under that unique name.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("destination-zone-catalog-periodic").get()
        assertTrue(work.isNotEmpty())
    }
}
