/*
 * Robolectric tests for the gate a signed-in user passes before reaching the setup wizard:
 * entitlement block screens, binding to one device and moving that binding, offline grace, and the
 * three-step permissions wizard. setUp has to run in a fixed order, resetting Phone, setting a
 * device id, then signing in, and it keeps the resulting uid. Each test changes the entitlement
 * for that uid through Phone.grantActive or BackendStandIn, starts MainActivity through
 * Phone.start, and checks which title is shown. Because each start re-runs the check, one test can
 * move through several states in sequence.
 */
package com.example.choferpro

import android.provider.Settings
import android.widget.Button
import choferpro.backend.BackendStandIn
import com.example.choferpro.Phone.tap
import com.example.choferpro.Phone.text
import com.example.choferpro.Phone.visible
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccessGateTest {
    /**
     * Set by setUp and used to grant or revoke entitlements for the account that is signed in.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        // Reset comes first so that the device id and the sign-in below apply to the state it
        // leaves.
        Phone.reset()
        Phone.device("a1b2c3d4e5f60718")
        uid = Phone.signedIn()
    }

    @After
    fun tearDown() = Phone.finish()

    /**
     * Starts an activity only to reach the "ChoferProPrefs" file, so the test reads the grace
     * record that an earlier start left there.
     */
    private fun grace() = Phone.start().let { EntitlementGraceStore(it.getSharedPreferences("ChoferProPrefs", 0)) }

    @Test
    fun noEntitlementBlocksThenRetryPassesOnceGrantedAndSignOutLeaves() {
        val activity = Phone.start()
        assertEquals("Acceso no habilitado", activity.text(R.id.txtEntitlementTitulo))
        assertTrue(activity.visible(R.id.btnEntitlementReintentar))

        Phone.grantActive(uid)
        // The retry runs the check again on the same activity, and the grant just made is enough
        // to reach the wizard without a new start.
        activity.tap(R.id.btnEntitlementReintentar)
        assertEquals("Preparemos ChoferPro", activity.text(R.id.txtWizardTitulo))

        // REVOKED is passed with both timestamps null, and the next start shows the revoked screen
        // even though the user had access a moment earlier.
        BackendStandIn.otorgarEntitlement(uid, "REVOKED", null, null)
        val blocked = Phone.start()
        assertEquals("Licencia revocada", blocked.text(R.id.txtEntitlementTitulo))
        blocked.tap(R.id.btnEntitlementCerrarSesion)
        // Signing out from the block screen clears the FirebaseAuth user and returns to the
        // identity choice.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Elegí cómo querés continuar.", blocked.text(R.id.txtIdentityEstado))
    }

    @Test
    fun expiredEntitlementShowsItsBlockScreen() {
        val now = System.currentTimeMillis()
        // The ACTIVE status comes with timestamps 60 s and 1 s before now. The second one is
        // already past, so the start is expected to show the expired screen and not the wizard.
        BackendStandIn.otorgarEntitlement(uid, "ACTIVE", Timestamp(Date(now - 60_000)), Timestamp(Date(now - 1_000)))
        assertEquals("Licencia vencida", Phone.start().text(R.id.txtEntitlementTitulo))
    }

    @Test
    fun firstDeviceIsBoundOtherDeviceMustTransferAndTheOldOneLosesAccess() {
        Phone.grantActive(uid)
        assertEquals("Preparemos ChoferPro", Phone.start().text(R.id.txtWizardTitulo))
        // The grace record is keyed by uid and this device's key. The cast fails the test if no
        // key is available, and a null record would mean the first allowed start stored nothing.
        assertNotNull(grace().obtener(uid, (DeviceKeyProvider(Phone.start()).obtener() as DeviceKeyProvider.Result.Available).deviceKey))
        assertEquals("Preparemos ChoferPro", Phone.start().text(R.id.txtWizardTitulo))

        // A different device id makes the next start see an account bound elsewhere, so the retry
        // button is relabelled to authorize this device.
        Phone.device("ffffeeeeddddcccc")
        val newPhone = Phone.start()
        assertEquals("Cambio de dispositivo", newPhone.text(R.id.txtEntitlementTitulo))
        assertEquals("AUTORIZAR ESTE DISPOSITIVO", newPhone.findViewById<Button>(R.id.btnEntitlementReintentar).text)
        // Authorizing moves the binding to the new id and lets this device into the wizard.
        newPhone.tap(R.id.btnEntitlementReintentar)
        assertEquals("Preparemos ChoferPro", newPhone.text(R.id.txtWizardTitulo))

        // Switching back to the first id now gives the transfer screen, so the earlier device lost
        // its access when the binding moved.
        Phone.device("a1b2c3d4e5f60718")
        assertEquals("Cambio de dispositivo", Phone.start().text(R.id.txtEntitlementTitulo))
    }

    @Test
    fun offlineUsesTheGraceRecordOrShowsTheNetworkBlock() {
        BackendStandIn.enLinea = false
        // With no earlier online check there is no grace record, so going offline ends on the
        // network block.
        assertEquals("No se pudo verificar la licencia", Phone.start().text(R.id.txtEntitlementTitulo))

        BackendStandIn.enLinea = true
        Phone.grantActive(uid)
        // This online start stores the grace record, and the offline start after it accepts that
        // record with a toast.
        Phone.start()
        BackendStandIn.enLinea = false
        val offline = Phone.start()
        assertEquals("Acceso temporal sin conexión", ShadowToast.getTextOfLatestToast())
        assertEquals("Preparemos ChoferPro", offline.text(R.id.txtWizardTitulo))
    }

    @Test
    fun permissionsWizardWalksPrivacyOverlayAndBatteryToDone() {
        Phone.grantActive(uid)
        // launch returns the controller so the test can pause and resume the activity when it
        // comes back from Settings.
        val controller = Phone.launch()
        val activity = controller.get()
        // The first primary tap leaves the intro and opens step 1.
        activity.tap(R.id.btnWizardPrincipal)
        assertEquals("PASO 1 DE 3", activity.text(R.id.txtWizardPaso))
        activity.tap(R.id.btnWizardPrincipal)
        // Pressing continue while the privacy box is unchecked only shows this prompt and stays on
        // step 1.
        assertTrue(activity.text(R.id.txtWizardEstado).startsWith("Marcá la confirmación"))
        // The secondary button opens an alert dialog, and the box is then checked directly.
        activity.tap(R.id.btnWizardSecundario)
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing)
        activity.findViewById<android.widget.CheckBox>(R.id.cbWizardPrivacidad).isChecked = true
        activity.tap(R.id.btnWizardPrincipal)

        assertEquals("PASO 2 DE 3", activity.text(R.id.txtWizardPaso))
        activity.tap(R.id.btnWizardPrincipal)
        // The overlay step sends the user to the system overlay screen instead of asking in place.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Granting has to happen before the resume below, because the step only advances once the
        // recheck sees the permission.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        // Android pauses the activity for the settings screen and resumes it on return.
        controller.pause().resume()
        // Runs the work posted on resume before the step label is read.
        Phone.idle()

        assertEquals("PASO 3 DE 3", activity.text(R.id.txtWizardPaso))
        // On step 3, continue leads to the ready screen without any battery intent being checked.
        activity.tap(R.id.btnWizardContinuar)
        assertEquals("ChoferPro está listo", activity.text(R.id.txtWizardTitulo))
    }
}
