/*
 * Robolectric tests for the identity screen: form validation when creating an account, email
 * verification with a six-digit code, resending that code, how sign-in errors are mapped to
 * messages, password recovery, and signing out. Every test begins with Phone.reset and starts
 * MainActivity on the identity choice. The first tap on CREAR or INGRESAR only opens that form,
 * and a later tap submits it. BackendStandIn is used to create accounts ahead of time and to read
 * emailVerificado, and Phone.lastCode returns the most recent code sent to an address. A correct
 * code, or signing in with a verified account, hands control to the entitlement check, which ends
 * on its block screen because no test grants access.
 */
package com.example.choferpro

import choferpro.backend.BackendStandIn
import com.example.choferpro.Phone.tap
import com.example.choferpro.Phone.text
import com.example.choferpro.Phone.type
import com.example.choferpro.Phone.visible
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityScreenTest {
    /**
     * All tests use this one address, so lastCode and cuentaPorEmail always refer to the account
     * under test.
     */
    private val email = "chofer@example.com"

    @Before
    fun setUp() = Phone.reset()

    @After
    fun tearDown() = Phone.finish()

    /**
     * The confirmation defaults to the password, so only the mismatch case passes it separately.
     */
    private fun MainActivity.createAccount(password: String = "secreto1", confirmation: String = password) {
        type(R.id.etIdentityEmail, email)
        type(R.id.etIdentityPassword, password)
        type(R.id.etIdentityConfirmacion, confirmation)
        tap(R.id.btnIdentityCrear)
    }

    @Test
    fun createAccountChecksTheFormThenOpensTheCodeView() {
        val activity = Phone.start()
        // With the form empty, the tap only shows the create prompt.
        activity.tap(R.id.btnIdentityCrear)
        assertEquals("Creá tu cuenta con email y contraseña.", activity.text(R.id.txtIdentityEstado))

        activity.type(R.id.etIdentityEmail, "chofer@")
        // "chofer@" fails the email check, which runs before any password rule.
        activity.tap(R.id.btnIdentityCrear)
        assertEquals("Ingresá un email válido.", activity.text(R.id.txtIdentityEstado))
        // "12345" is five characters, one below the minimum of six.
        activity.createAccount(password = "12345")
        assertEquals("La contraseña debe tener al menos 6 caracteres.", activity.text(R.id.txtIdentityEstado))
        activity.createAccount(confirmation = "otra-clave")
        assertEquals("La contraseña y su confirmación no coinciden.", activity.text(R.id.txtIdentityEstado))

        activity.createAccount()
        assertEquals("Código enviado. Revisá tu correo e ingresalo aquí.", activity.text(R.id.txtIdentityEstado))
        assertTrue(activity.visible(R.id.etIdentityVerificationCode))
        assertTrue(Phone.lastCode(email).matches(Regex("\\d{6}")))
    }

    @Test
    fun createAccountWithAnEmailInUseIsRefused() {
        Phone.verifiedAccount(email)
        val activity = Phone.start()
        activity.tap(R.id.btnIdentityCrear)
        // The tap above opens the form and this call submits it with an address that already has a
        // verified account.
        activity.createAccount()
        assertEquals("Ese email ya tiene cuenta. Iniciá sesión en su lugar.", activity.text(R.id.txtIdentityEstado))
    }

    @Test
    fun wrongCodeKeepsUserUnverifiedAndRightCodeContinuesToEntitlementCheck() {
        val activity = Phone.start()
        activity.tap(R.id.btnIdentityCrear)
        activity.createAccount()
        val code = Phone.lastCode(email)

        // Picks a code that is sure to differ from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        activity.type(R.id.etIdentityVerificationCode, if (code == "000000") "111111" else "000000")
        activity.tap(R.id.btnIdentityVerifyEmail)
        assertEquals("El código no es válido o expiró.", activity.text(R.id.txtIdentityEstado))
        // A rejected code leaves the account unverified.
        assertFalse(BackendStandIn.cuentaPorEmail(email)!!.emailVerificado)

        activity.type(R.id.etIdentityVerificationCode, code)
        activity.tap(R.id.btnIdentityVerifyEmail)
        assertTrue(BackendStandIn.cuentaPorEmail(email)!!.emailVerificado)
        // No entitlement was granted, so the entitlement check ends on its block screen.
        assertEquals("Acceso no habilitado", activity.text(R.id.txtEntitlementTitulo))
    }

    @Test
    fun resendGivesANewCodeAndOnlyTheNewOneVerifies() {
        val activity = Phone.start()
        activity.tap(R.id.btnIdentityCrear)
        activity.createAccount()
        val first = Phone.lastCode(email)
        // Taps resend until the latest code changes, so the test never compares a new code with
        // the one before it when both happen to be equal.
        do {
            activity.tap(R.id.btnIdentityResendCode)
        } while (Phone.lastCode(email) == first)
        assertEquals("Código enviado. Revisá tu correo e ingresalo aquí.", activity.text(R.id.txtIdentityEstado))

        activity.type(R.id.etIdentityVerificationCode, first)
        activity.tap(R.id.btnIdentityVerifyEmail)
        // After a resend the earlier code no longer verifies, and only the latest one does.
        assertFalse(BackendStandIn.cuentaPorEmail(email)!!.emailVerificado)
        activity.type(R.id.etIdentityVerificationCode, Phone.lastCode(email))
        activity.tap(R.id.btnIdentityVerifyEmail)
        assertTrue(BackendStandIn.cuentaPorEmail(email)!!.emailVerificado)
    }

    @Test
    fun signInMapsErrorsAndSendsVerifiedUserToEntitlementCheck() {
        Phone.verifiedAccount(email)
        val activity = Phone.start()
        // With both fields empty, the tap only prompts for email and password.
        activity.tap(R.id.btnIdentityIngresar)
        assertEquals("Ingresá tu email y contraseña.", activity.text(R.id.txtIdentityEstado))

        activity.type(R.id.etIdentityEmail, "nadie@example.com")
        activity.type(R.id.etIdentityPassword, "secreto1")
        activity.tap(R.id.btnIdentityIngresar)
        // An unknown address gets its own message pointing the user to account creation.
        assertEquals("Esa cuenta no existe. Tocá CREAR CUENTA para registrarte.", activity.text(R.id.txtIdentityEstado))
        activity.type(R.id.etIdentityEmail, email)
        activity.type(R.id.etIdentityPassword, "equivocada")
        activity.tap(R.id.btnIdentityIngresar)
        // A wrong password for an existing account gets the generic credentials message.
        assertEquals("Email o contraseña incorrectos.", activity.text(R.id.txtIdentityEstado))

        activity.type(R.id.etIdentityPassword, "secreto1")
        activity.tap(R.id.btnIdentityIngresar)
        // A verified sign-in goes on to the entitlement check, which blocks because no access was
        // granted.
        assertEquals("Acceso no habilitado", activity.text(R.id.txtEntitlementTitulo))
    }

    @Test
    fun unverifiedSignInGetsTheCodeViewWithoutANewCode() {
        // The account is created directly in the backend and stays unverified.
        BackendStandIn.crearCuenta(email, "secreto1")
        val activity = Phone.start()
        activity.tap(R.id.btnIdentityIngresar)
        activity.type(R.id.etIdentityEmail, email)
        activity.type(R.id.etIdentityPassword, "secreto1")
        activity.tap(R.id.btnIdentityIngresar)
        assertTrue(activity.visible(R.id.btnIdentityVerifyEmail))
        // No log line under BackendStandIn.TAG starts with "Código", so the code view opened
        // without a new code being sent.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag(BackendStandIn.TAG).none { it.msg.startsWith("Código") })
    }

    @Test
    fun recoverPasswordAndGoBack() {
        val activity = Phone.start()
        activity.tap(R.id.btnIdentityIngresar)
        activity.type(R.id.etIdentityEmail, "mal-formado")
        // A malformed address is refused with the recovery prompt and no request is made.
        activity.tap(R.id.btnIdentityRecuperar)
        assertEquals("Ingresá un email válido y tocá RECUPERAR.", activity.text(R.id.txtIdentityEstado))
        activity.type(R.id.etIdentityEmail, email)
        activity.tap(R.id.btnIdentityRecuperar)
        // No account exists for this address in the test, yet the reply still reads as if one
        // might, so it does not reveal whether the account exists.
        assertEquals("Si existe una cuenta para $email, recibirás un correo con instrucciones.", activity.text(R.id.txtIdentityEstado))

        activity.tap(R.id.btnIdentityVolver)
        assertEquals("Elegí cómo querés continuar.", activity.text(R.id.txtIdentityEstado))
        // Going back returns to the choice view and hides the email field.
        assertFalse(activity.visible(R.id.etIdentityEmail))
    }

    @Test
    fun signOutFromTheCodeViewShowsTheIdentityScreenAgain() {
        val activity = Phone.start()
        activity.tap(R.id.btnIdentityCrear)
        activity.createAccount()
        val codeBefore = Phone.lastCode(email)
        activity.tap(R.id.btnIdentityCerrarSesion)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("Elegí cómo querés continuar.", activity.text(R.id.txtIdentityEstado))
        // A non-empty code shows that a code had been sent before the sign-out.
        assertNotEquals("", codeBefore)
    }
}
