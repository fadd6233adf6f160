package com.example.choferpro

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import kotlin.jvm.internal.Ref

// The identity screen's e-mail verification views, the session view, and the sign-in and
// sign-up click handlers. The members listed below are declared elsewhere in this class.
//
//   private fun getEmailVerificationRepository(): EmailVerificationRepository
//   private fun continuarDespuesDeIdentidad()
//   private fun emailIngresado(etEmail: EditText): String
//   private fun passwordIngresada(etPassword: EditText): String
//   private fun cerrarSesionYMostrarIdentidad()
//   renderMode(...)
class MainActivity : AppCompatActivity() {

    private lateinit var firebaseAuth: FirebaseAuth

    private fun mostrarVerificacionCorreoLocal(etEmail: EditText, etPassword: EditText, etPasswordConfirm: EditText, btnCreate: Button, btnLogin: Button, btnReset: Button, btnBack: Button, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, txtEstado: TextView, initialUser: FirebaseUser, solicitarCodigoInicial: Boolean) {
        etEmail.visibility = View.GONE
        etPassword.visibility = View.GONE
        etPasswordConfirm.visibility = View.GONE
        btnCreate.visibility = View.GONE
        btnLogin.visibility = View.GONE
        btnReset.visibility = View.GONE
        btnBack.visibility = View.GONE
        findViewById<Button>(R.id.btnIdentityContinuar).visibility = View.GONE
        // Sign-out stays available so the user can leave the verification step without a valid
        // code.
        findViewById<Button>(R.id.btnIdentityCerrarSesion).apply {
            visibility = View.VISIBLE
            setOnClickListener { cerrarSesionYMostrarIdentidad() }
        }
        etEmailVerificationCode.visibility = View.VISIBLE
        btnVerifyEmail.visibility = View.VISIBLE
        btnResendVerificationCode.visibility = View.VISIBLE
        txtEstado.text = "Te enviamos un código a ${initialUser.email}. Ingresalo para validar el correo."
        btnVerifyEmail.setOnClickListener {
            val code = etEmailVerificationCode.text.toString().trim()
            // The whole trimmed input must be exactly six digits. Anything else is rejected before
            // any request is made.
            if (!Regex("\\d{6}").matches(code)) {
                txtEstado.text = "Ingresá el código de seis dígitos."
                return@setOnClickListener
            }
            // The button stays disabled while a confirmation is in flight, so repeated taps cannot
            // send the same code twice. Every outcome below re-enables it.
            btnVerifyEmail.isEnabled = false
            txtEstado.text = "Validando código…"
            // The outcome is moved onto the UI thread before any view is touched.
            getEmailVerificationRepository().confirmar(code) { outcome -> runOnUiThread {
                if (outcome is EmailVerificationOutcome.Verified) {
                    // The verification flag on the cached user only changes after a reload, so the
                    // check reads the reloaded currentUser rather than initialUser. The reload
                    // callback runs whether or not the reload succeeded, and the button is
                    // re-enabled in either case.
                    initialUser.reload().addOnCompleteListener { _ ->
                        btnVerifyEmail.isEnabled = true
                        val currentUser = firebaseAuth.currentUser
                        if (currentUser?.isEmailVerified == true) continuarDespuesDeIdentidad()
                        else txtEstado.text = "El correo todavía no figura validado. Intentá nuevamente."
                    }
                } else {
                    btnVerifyEmail.isEnabled = true
                    txtEstado.text = "El código no es válido o expiró."
                }
            } }
        }
        // Requests a new verification code and reports the outcome on the UI thread.
        fun solicitar() {
            btnResendVerificationCode.isEnabled = false
            txtEstado.text = "Enviando código de verificación…"
            getEmailVerificationRepository().solicitar { outcome -> runOnUiThread {
                btnResendVerificationCode.isEnabled = true
                // Used as a value, this when must cover every outcome, so a new outcome type will
                // not compile until it gets a message here.
                txtEstado.text = when (outcome) {
                    is EmailVerificationOutcome.CodeSent -> "Código enviado. Revisá tu correo e ingresalo aquí."
                    EmailVerificationOutcome.Verified -> "Correo verificado."
                    is EmailVerificationOutcome.Rejected -> "No se pudo enviar el código. Esperá un minuto e intentá nuevamente."
                    is EmailVerificationOutcome.TechnicalFailure -> "No se pudo verificar el servicio de correo. Intentá nuevamente."
                }
            } }
        }
        btnResendVerificationCode.setOnClickListener { solicitar() }
        // The resend button and the optional first request share one path, so both show the same
        // status and disabled state.
        if (solicitarCodigoInicial) solicitar()
    }

    private fun mostrarSesion(txtEstado: TextView, btnCreate: Button, btnLogin: Button, btnReset: Button, btnBack: Button, etEmail: EditText, etPassword: EditText, etPasswordConfirm: EditText, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, user: FirebaseUser) {
        // Only the first eight characters of the uid are shown. A shorter uid is shown whole.
        val uidPublico = user.uid.take(8)
        txtEstado.text = "Sesión autenticada. UID de desarrollo: $uidPublico…"
        btnCreate.visibility = View.GONE
        btnLogin.visibility = View.GONE
        btnReset.visibility = View.GONE
        btnBack.visibility = View.GONE
        etEmail.visibility = View.GONE
        etPassword.visibility = View.GONE
        etPasswordConfirm.visibility = View.GONE
        val btnContinuar = findViewById<Button>(R.id.btnIdentityContinuar)
        val btnCerrarSesion = findViewById<Button>(R.id.btnIdentityCerrarSesion)
        btnContinuar.visibility = View.VISIBLE
        btnCerrarSesion.visibility = View.VISIBLE
        btnContinuar.setOnClickListener {
            // Verification may have finished outside this screen, so the user is reloaded first.
            // If they are still unverified, the verification views come back and a fresh code is
            // requested.
            user.reload().addOnCompleteListener {
                val usuarioActual = firebaseAuth.currentUser
                if (usuarioActual?.isEmailVerified == true) continuarDespuesDeIdentidad()
                else mostrarVerificacionCorreoLocal(etEmail, etPassword, etPasswordConfirm, btnCreate, btnLogin, btnReset, btnBack, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, txtEstado, user, true)
            }
        }
        btnCerrarSesion.setOnClickListener { cerrarSesionYMostrarIdentidad() }
        // An unverified user goes straight to the verification views, which hide this session
        // view, and a code is requested at once.
        if (!user.isEmailVerified) mostrarVerificacionCorreoLocal(etEmail, etPassword, etPasswordConfirm, btnCreate, btnLogin, btnReset, btnBack, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, txtEstado, user, true)
    }

    private fun ingresarClick(mode: Ref.IntRef, modoMenu: Int, modoLogin: Int, txtEstado: TextView, etEmail: EditText, etPassword: EditText, etPasswordConfirm: EditText, modoCrear: Int, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, btnReset: Button, btnBack: Button, btnLogin: Button, btnCreate: Button, it: View) {
        // From the menu, the first tap only switches to the login mode passed as the last
        // argument. A later tap in that mode submits the sign-in.
        if (mode.element == modoMenu) {
            renderMode(mode, modoMenu, etEmail, etPassword, etPasswordConfirm, modoCrear, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, btnReset, modoLogin, btnBack, txtEstado, btnLogin, btnCreate, modoLogin)
            return
        }
        if (emailIngresado(etEmail).isBlank() || passwordIngresada(etPassword).isBlank()) {
            txtEstado.text = "Ingresá email y contraseña."
            return
        }
        txtEstado.text = "Iniciando sesión…"
        firebaseAuth.signInWithEmailAndPassword(emailIngresado(etEmail), passwordIngresada(etPassword)).addOnCompleteListener { tarea ->
            val user = firebaseAuth.currentUser
            // Success alone is not enough; a signed-in currentUser is also required before the
            // session view is shown.
            if (tarea.isSuccessful && user != null) {
                mostrarSesion(txtEstado, btnCreate, btnLogin, btnReset, btnBack, etEmail, etPassword, etPasswordConfirm, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, user)
            } else {
                txtEstado.text = "No se pudo iniciar sesión. Revisá email y contraseña."
            }
        }
    }

    private fun crearCuentaClick(mode: Ref.IntRef, modoMenu: Int, modoCrear: Int, txtEstado: TextView, etPasswordConfirm: EditText, etEmail: EditText, etPassword: EditText, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, btnReset: Button, modoLogin: Int, btnBack: Button, btnLogin: Button, btnCreate: Button, it: View) {
        // Same two-step flow as sign-in. The first tap from the menu switches to the create mode,
        // and a later tap submits.
        if (mode.element == modoMenu) {
            renderMode(mode, modoMenu, etEmail, etPassword, etPasswordConfirm, modoCrear, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, btnReset, modoLogin, btnBack, txtEstado, btnLogin, btnCreate, modoCrear)
            return
        }
        if (emailIngresado(etEmail).isBlank() || passwordIngresada(etPassword).isBlank()) {
            txtEstado.text = "Ingresá email y contraseña."
            return
        }
        // A mismatch stops the flow before any account is created.
        if (passwordIngresada(etPassword) != etPasswordConfirm.text.toString()) {
            txtEstado.text = "La confirmación de contraseña no coincide."
            return
        }
        txtEstado.text = "Creando identidad…"
        firebaseAuth.createUserWithEmailAndPassword(emailIngresado(etEmail), passwordIngresada(etPassword)).addOnCompleteListener { tarea ->
            val user = firebaseAuth.currentUser
            if (tarea.isSuccessful && user != null) {
                mostrarSesion(txtEstado, btnCreate, btnLogin, btnReset, btnBack, etEmail, etPassword, etPasswordConfirm, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, user)
            } else {
                val exception = tarea.exception
                // The error code falls back in order: the Firebase error code, then the
                // exception's class name, then "UNKNOWN" when the task carries no exception.
                val authCode = (exception as? FirebaseAuthException)?.errorCode ?: exception?.javaClass?.simpleName ?: "UNKNOWN"
                Log.e("CHOFERPRO_AUTH", "CREATE_ACCOUNT_FAIL code=$authCode", exception)
                CajaNegraDiagnostica.registrar(this, "AUTH_CREATE_FAIL code=$authCode")
                txtEstado.text = "No se pudo crear la cuenta. Error: $authCode"
            }
        }
    }

}
