/*
 * Drives the main shell that Phone.mainShell reaches: tab switching through the bottom navigation,
 * the help accordion, sign-out from the account tab and the two-dialog account deletion. Each test
 * starts from Phone.reset and ends with Phone.finish. Every helper idles the main looper after its
 * tap, so the asserts see the settled screen.
 */
package com.example.choferpro

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import choferpro.backend.BackendStandIn
import com.example.choferpro.Phone.tap
import com.example.choferpro.Phone.text
import com.example.choferpro.Phone.type
import com.example.choferpro.Phone.visible
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    /**
     * The same address Phone.signedIn uses by default, so the account tab shows it and
     * BackendStandIn can be queried for it.
     */
    private val email = "chofer@example.com"

    @Before
    fun setUp() = Phone.reset()

    @After
    fun tearDown() = Phone.finish()

    /**
     * Setting selectedItemId runs the navigation listener as a user's tap would; the idle lets
     * posted view changes land before the caller asserts.
     */
    private fun MainActivity.select(item: Int) {
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        Phone.idle()
    }

    @Test
    fun bottomNavigationSwitchesContentsAndBackLeavesTheAccountTab() {
        val activity = Phone.mainShell().get()
        assertTrue(activity.visible(R.id.operationContent))
        activity.select(R.id.nav_help)
        assertTrue(activity.visible(R.id.helpContent))
        assertFalse(activity.visible(R.id.operationContent))
        activity.select(R.id.nav_promotions)
        assertTrue(activity.visible(R.id.promotionsContent))
        activity.select(R.id.nav_account)
        assertTrue(activity.visible(R.id.accountContent))

        // Back from a tab other than operation returns to the operation tab instead of finishing
        // the activity.
        activity.onBackPressed()
        Phone.idle()
        assertTrue(activity.visible(R.id.operationContent))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun helpSectionsExpandOneAtATimeAndCollapse() {
        val activity = Phone.mainShell().get()
        activity.select(R.id.nav_help)
        activity.findViewById<View>(R.id.helpSectionOfferHeader).performClick()
        assertTrue(activity.visible(R.id.helpSectionOfferContent))
        assertEquals("04 · LECTURA DE OFERTAS Y BURBUJA  ▾", activity.text(R.id.helpSectionOfferHeader))
        // Opening a second section closes the one that was open, so at most one section's content
        // is visible.
        activity.findViewById<View>(R.id.helpSectionLimitsHeader).performClick()
        assertFalse(activity.visible(R.id.helpSectionOfferContent))
        assertTrue(activity.visible(R.id.helpSectionLimitsContent))
        // Tapping the open section's header again collapses it.
        activity.findViewById<View>(R.id.helpSectionLimitsHeader).performClick()
        assertFalse(activity.visible(R.id.helpSectionLimitsContent))
    }

    @Test
    fun accountTabShowsTheAccountAndSignsOut() {
        val activity = Phone.mainShell().get()
        activity.select(R.id.nav_account)
        assertEquals(email, activity.text(R.id.txtCuentaEmail))
        assertTrue(activity.text(R.id.txtCuentaLicencia).isNotBlank())
        assertTrue(activity.text(R.id.txtCuentaDispositivo).isNotBlank())
        activity.tap(R.id.btnCuentaCerrarSesion)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Elegí cómo querés continuar.", activity.text(R.id.txtIdentityEstado))
    }

    /**
     * Walks the deletion flow. The first dialog is a confirmation, and its positive button brings
     * up a second dialog holding the password field. single() fails the test if that dialog has no
     * EditText or more than one.
     */
    private fun MainActivity.deleteWithPassword(password: String) {
        select(R.id.nav_account)
        tap(R.id.btnCuentaEliminarCuenta)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.idle()
        // Fetched again because the password dialog is now the latest one shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        Phone.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.idle()
    }

    @Test
    fun deleteAccountNeedsThePasswordThenRemovesEverything() {
        val activity = Phone.mainShell().get()
        activity.deleteWithPassword("equivocada")
        assertEquals("No se pudo confirmar tu identidad. La cuenta sigue intacta.", ShadowToast.getTextOfLatestToast())
        assertNotNull(BackendStandIn.cuentaPorEmail(email))

        // The password dialog from the failed try is still the latest one, so it is dismissed
        // before the next run opens new dialogs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        activity.deleteWithPassword("secreto1")
        assertNull(BackendStandIn.cuentaPorEmail(email))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Elegí cómo querés continuar.", activity.text(R.id.txtIdentityEstado))

        // The sign-in button is tapped once before the fields are filled and once after, to
        // submit; the deleted account must now be unknown to the backend.
        activity.tap(R.id.btnIdentityIngresar)
        activity.type(R.id.etIdentityEmail, email)
        activity.type(R.id.etIdentityPassword, "secreto1")
        activity.tap(R.id.btnIdentityIngresar)
        assertEquals("Esa cuenta no existe. Tocá CREAR CUENTA para registrarte.", activity.text(R.id.txtIdentityEstado))
    }
}
