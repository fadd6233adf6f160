package com.example.choferpro

import android.content.Intent
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.choferpro.promotions.PromotionHistoryRecord
import com.example.choferpro.promotions.domain.PromotionMode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    private var pantallaIdentidadVisible = false
    private var pantallaEntitlementVisible = false
    private var pantallaPrincipalVisible = false
    private var wizardActivo = false
    private var esperandoRegresoDeAjustes = false
    private var activityResumed = false
    private var sincronizarBotonSistema: (() -> Unit)? = null
    private var resumeFromNotificationPending = false
    private var resumeFromNotificationConsumed = false
    private lateinit var firebaseAuth: FirebaseAuth

    private fun alternarDetalleHistorial(detail: TextView, boton: Button) {
        detail.visibility = if (detail.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        // The label follows the visibility that was just set. When the detail is visible the
        // button offers to hide it.
        boton.text = if (detail.visibility == View.VISIBLE) "OCULTAR DETALLE" else "VER DETALLE"
    }

    private fun cargarConfiguracionDeHistorial(
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        record: PromotionHistoryRecord,
        minutes: EditText
    ) {
        // Loading from history always selects Gong mode. Only the form fields are filled, and no
        // session is started.
        modeReal.isChecked = false
        modeGong.isChecked = true
        trips.setText(record.targetTrips.toString())
        minutes.setText(record.durationMinutes.toString())
        Toast.makeText(
            this,
            "Configuración cargada; el progreso empieza desde cero",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun alternarHistorialCompleto(
        showAllHistory: Ref.BooleanRef,
        historyContainer: LinearLayout,
        historyAll: Button,
        dateFormatter: DateTimeFormatter,
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        minutes: EditText
    ) {
        // The shared BooleanRef keeps the choice between renders, and renderHistory reads it to
        // decide how much history to show.
        showAllHistory.element = !showAllHistory.element
        renderHistory(
            showAllHistory, historyContainer, historyAll, dateFormatter,
            modeReal, modeGong, trips, minutes
        )
    }

    private fun renderPromociones(
        status: TextView,
        gongTrip: Button,
        start: Button,
        dateFormatter: DateTimeFormatter,
        showAllHistory: Ref.BooleanRef,
        historyContainer: LinearLayout,
        historyAll: Button,
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        minutes: EditText
    ) {
        val current = promotionSessionStore.current()
        if (current != null && current.active) {
            val modo = if (current.mode == PromotionMode.GONG) "Modo Gong" else "Promoción real"
            val gongDescription = if (current.mode == PromotionMode.GONG) {
                "\n\nCada registro simula un viaje aceptado y finalizado. El último debe registrarse antes del cierre."
            } else {
                "\n\nLos viajes sólo se contabilizarán con evidencia; observar una tarjeta no equivale a aceptar o completar."
            }
            status.text = "$modo activa\nObjetivo: ${current.targetTrips} viajes\nInicio: " +
                dateFormatter.format(current.startedAt) +
                "\nFinalización configurada: " +
                dateFormatter.format(current.deadline) + "\nViajes confirmados: " +
                current.completedTrips + "\nViajes restantes: " +
                (current.targetTrips - current.completedTrips).coerceAtLeast(0) +
                gongDescription
            status.setBackgroundResource(R.drawable.panel_promotion_active)
            gongTrip.visibility = View.GONE
            start.text = "DETENER SESIÓN"
            start.setBackgroundResource(R.drawable.boton_detener)
        } else {
            status.text =
                "No hay una sesión activa.\n\nLa lectura oficial de condiciones se incorporará sobre este módulo sin crear otra captura de pantalla."
            status.setBackgroundResource(R.drawable.panel_status)
            gongTrip.visibility = View.GONE
            start.text = "INICIAR SESIÓN"
            start.setBackgroundResource(R.drawable.boton_iniciar)
        }
        renderHistory(
            showAllHistory, historyContainer, historyAll, dateFormatter,
            modeReal, modeGong, trips, minutes
        )
    }

    private fun alternarSesionPromocion(
        trips: EditText,
        minutes: EditText,
        modeReal: RadioButton,
        status: TextView,
        gongTrip: Button,
        start: Button,
        dateFormatter: DateTimeFormatter,
        showAllHistory: Ref.BooleanRef,
        historyContainer: LinearLayout,
        historyAll: Button,
        modeGong: RadioButton
    ) {
        val existing = promotionSessionStore.current()
        // The history entry is written from the snapshot taken before stop(), and the bubble
        // service is stopped after the store has been cleared.
        if (existing != null && existing.active) {
            promotionTelemetryStore.record(existing.id, "PROMOTION_SESSION_STOPPED")
            promotionHistoryStore.upsert(existing, "FINALIZADA")
            promotionSessionStore.stop()
            GongBubbleService.stop(this)
            renderPromociones(
                status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes
            )
            return
        }
        val target = trips.text.toString().toIntOrNull()
        val duration = minutes.text.toString().toIntOrNull()
        // Blank text, non-numbers, zero, negatives and values beyond the Int range all give null
        // or a non-positive value and lead to the toast.
        if (target != null && target > 0 && duration != null && duration > 0) {
            val mode = if (modeReal.isChecked) PromotionMode.REAL else PromotionMode.GONG
            val session = promotionSessionStore.start(mode, target, duration)
            promotionTelemetryStore.record(
                session.id,
                "PROMOTION_SESSION_STARTED",
                mapOf(
                    "mode" to mode.name,
                    "target_trips" to target,
                    "duration_minutes" to duration
                )
            )
            // Only Gong sessions start the bubble service.
            if (mode == PromotionMode.GONG) {
                GongBubbleService.start(this)
            }
            renderPromociones(
                status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes
            )
            return
        }
        Toast.makeText(this, "Indicá viajes y minutos válidos", Toast.LENGTH_SHORT).show()
    }

    private fun registrarViajeGong(
        status: TextView,
        gongTrip: Button,
        start: Button,
        dateFormatter: DateTimeFormatter,
        showAllHistory: Ref.BooleanRef,
        historyContainer: LinearLayout,
        historyAll: Button,
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        minutes: EditText
    ) {
        val before = promotionSessionStore.current()
        val updated = promotionSessionStore.recordGongTrip()
        // A trip counts only if completedTrips actually grew. A null session or an unchanged count
        // shows the hint and re-renders.
        if (before != null && updated != null && updated.completedTrips > before.completedTrips) {
            promotionTelemetryStore.record(
                updated.id,
                "GONG_TRIP_RECORDED",
                mapOf(
                    "completed_trips" to updated.completedTrips,
                    "accepted_trips" to updated.acceptedTrips,
                    "target_trips" to updated.targetTrips,
                    "deadline_rule" to "LAST_TRIP_ACCEPTED_BEFORE_DEADLINE"
                )
            )
            // Reaching the target writes a history entry, but the session stays active until the
            // user stops it.
            if (updated.completedTrips >= updated.targetTrips) {
                promotionHistoryStore.upsert(updated, "OBJETIVO COMPLETADO")
            }
            renderPromociones(
                status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes
            )
            return
        }
        Toast.makeText(
            this,
            "Primero iniciá un viaje pendiente desde la burbuja Gong",
            Toast.LENGTH_SHORT
        ).show()
        renderPromociones(
            status, gongTrip, start, dateFormatter, showAllHistory,
            historyContainer, historyAll, modeReal, modeGong, trips, minutes
        )
    }

    private fun mostrarPantallaIdentidad() {
        // The flags are set before setContentView, so an onResume that follows returns early
        // instead of starting the wizard over this screen.
        pantallaIdentidadVisible = true
        pantallaEntitlementVisible = false
        wizardActivo = false
        pantallaPrincipalVisible = false
        setContentView(R.layout.activity_identity)

        val txtEstado = findViewById<TextView>(R.id.txtIdentityEstado)
        val etEmail = findViewById<EditText>(R.id.etIdentityEmail)
        val etPassword = findViewById<EditText>(R.id.etIdentityPassword)
        val etConfirmacion = findViewById<EditText>(R.id.etIdentityConfirmacion)
        val etCodigo = findViewById<EditText>(R.id.etIdentityVerificationCode)
        val btnCrear = findViewById<Button>(R.id.btnIdentityCrear)
        val btnIngresar = findViewById<Button>(R.id.btnIdentityIngresar)
        val btnRecuperar = findViewById<Button>(R.id.btnIdentityRecuperar)
        val btnVolver = findViewById<Button>(R.id.btnIdentityVolver)
        val btnVerificarCorreo = findViewById<Button>(R.id.btnIdentityVerifyEmail)
        val btnReenviarCodigo = findViewById<Button>(R.id.btnIdentityResendCode)

        val modoMenu = 0
        val modoLogin = 1
        val modoCrear = 2
        // A button tapped while in another mode only switches the form to its own mode. The second
        // tap in that mode submits.
        var modoActual = modoMenu

        fun emailIngresado(): String = etEmail.text.toString().trim()

        fun passwordIngresada(): String = etPassword.text.toString()

        fun renderizarModo(modo: Int) {
            modoActual = modo
            val modoEntrada = modo != modoMenu

            etEmail.visibility = if (modoEntrada) View.VISIBLE else View.GONE
            etPassword.visibility = if (modoEntrada) View.VISIBLE else View.GONE
            etConfirmacion.visibility = if (modo == modoCrear) View.VISIBLE else View.GONE
            // Every mode change hides the verification views. Only mostrarVerificacionCorreoLocal
            // shows them.
            etCodigo.visibility = View.GONE
            btnVerificarCorreo.visibility = View.GONE
            btnReenviarCodigo.visibility = View.GONE
            btnRecuperar.visibility = if (modo == modoLogin) View.VISIBLE else View.GONE
            btnVolver.visibility = if (modoEntrada) View.VISIBLE else View.GONE

            when (modo) {
                modoMenu -> {
                    txtEstado.text = "Elegí cómo querés continuar."
                    btnIngresar.visibility = View.VISIBLE
                    btnIngresar.text = "INICIAR SESIÓN"
                    btnCrear.visibility = View.VISIBLE
                    btnCrear.text = "CREAR CUENTA"
                }
                modoLogin -> {
                    txtEstado.text = "Ingresá tu email y contraseña."
                    btnIngresar.visibility = View.VISIBLE
                    btnIngresar.text = "INICIAR SESIÓN"
                    btnCrear.visibility = View.GONE
                }
                else -> {
                    txtEstado.text = "Creá tu cuenta con email y contraseña."
                    btnCrear.visibility = View.VISIBLE
                    btnCrear.text = "CREAR CUENTA"
                    btnIngresar.visibility = View.GONE
                }
            }
        }

        fun mostrarVerificacionCorreoLocal(usuario: FirebaseUser, notificarEnvio: Boolean) {
            etEmail.visibility = View.GONE
            etPassword.visibility = View.GONE
            etConfirmacion.visibility = View.GONE
            btnCrear.visibility = View.GONE
            btnIngresar.visibility = View.GONE
            btnRecuperar.visibility = View.GONE
            btnVolver.visibility = View.GONE
            etCodigo.visibility = View.VISIBLE
            btnVerificarCorreo.visibility = View.VISIBLE
            btnReenviarCodigo.visibility = View.VISIBLE
            txtEstado.text =
                "Ingresá el código recibido en ${usuario.email.orEmpty()}.\n\n" +
                    "El correo puede demorar o terminar en spam. Podés reenviar el código desde este teléfono."
            if (notificarEnvio) {
                Toast.makeText(
                    this,
                    "Código enviado. Revisá bandeja de entrada, spam o correos no deseados.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        fun enviarVerificacionCorreo(usuario: FirebaseUser) {
            // The button stays disabled while a send is pending, so taps cannot queue several
            // emails.
            btnReenviarCodigo.isEnabled = false
            usuario.sendEmailVerification().addOnCompleteListener { tarea ->
                if (!pantallaIdentidadVisible) return@addOnCompleteListener
                btnReenviarCodigo.isEnabled = true
                if (tarea.isSuccessful) {
                    mostrarVerificacionCorreoLocal(usuario, notificarEnvio = true)
                } else {
                    txtEstado.text = "No se pudo enviar el código. Verificá tu acceso a internet."
                }
            }
        }

        btnIngresar.setOnClickListener {
            if (modoActual != modoLogin) {
                renderizarModo(modoLogin)
                return@setOnClickListener
            }

            val email = emailIngresado()
            val password = passwordIngresada()

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.isEmpty()) {
                txtEstado.text = "Ingresá un email válido y tu contraseña."
                return@setOnClickListener
            }

            btnIngresar.isEnabled = false
            btnCrear.isEnabled = false
            txtEstado.text = "Verificando cuenta…"

            // Both buttons stay disabled while the request runs, so a second tap cannot submit
            // twice. The callback enables them again whatever the result.
            firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener { tarea ->
                    btnIngresar.isEnabled = true
                    btnCrear.isEnabled = true

                    if (tarea.isSuccessful) {
                        val usuario = firebaseAuth.currentUser
                        // An unverified user goes to the code screen without a new email being
                        // sent. A null currentUser takes the else branch and still opens the
                        // entitlement screen.
                        if (usuario != null && !usuario.isEmailVerified) {
                            mostrarVerificacionCorreoLocal(usuario, notificarEnvio = false)
                        } else {
                            txtEstado.text = "Bienvenido/a $email. Abriendo tu cuenta…"
                            mostrarPantallaEntitlement()
                        }
                    } else {
                        // Errors are matched on the exact English exception text. Any other
                        // wording, or a null message, falls through to the generic text.
                        txtEstado.text = when (tarea.exception?.message) {
                            "The email address is badly formatted." -> "Revisá el formato del email."
                            "The supplied auth credential is malformed or has expired." ->
                                "Email o contraseña incorrectos."
                            "The password is invalid or the user does not have a password." ->
                                "Email o contraseña incorrectos."
                            "There is no user record corresponding to this identifier. The user may have been deleted." ->
                                "Esa cuenta no existe. Tocá CREAR CUENTA para registrarte."
                            else -> "No se pudo iniciar sesión. Revisá tus datos e intentá nuevamente."
                        }
                    }
                }
        }

        btnCrear.setOnClickListener {
            if (modoActual != modoCrear) {
                renderizarModo(modoCrear)
                return@setOnClickListener
            }

            val email = emailIngresado()
            val password = passwordIngresada()
            val confirmacion = etConfirmacion.text.toString()

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                txtEstado.text = "Ingresá un email válido."
                return@setOnClickListener
            }
            // This mirrors the server's 6-character rule, so a short password is rejected before
            // any request is made.
            if (password.length < 6) {
                txtEstado.text = "La contraseña debe tener al menos 6 caracteres."
                return@setOnClickListener
            }
            if (password != confirmacion) {
                txtEstado.text = "La contraseña y su confirmación no coinciden."
                return@setOnClickListener
            }

            btnIngresar.isEnabled = false
            btnCrear.isEnabled = false
            txtEstado.text = "Creando tu cuenta…"

            firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { tarea ->
                    btnIngresar.isEnabled = true
                    btnCrear.isEnabled = true

                    if (!tarea.isSuccessful) {
                        txtEstado.text = when (tarea.exception?.message) {
                            "The email address is already in use by another account." ->
                                "Ese email ya tiene cuenta. Iniciá sesión en su lugar."
                            "The email address is badly formatted." -> "Revisá el formato del email."
                            "The given password is invalid. [ Password should be at least 6 characters ]" ->
                                "La contraseña debe tener al menos 6 caracteres."
                            else -> "No se pudo crear la cuenta. Intentá nuevamente en unos minutos."
                        }
                        return@addOnCompleteListener
                    }

                    val usuario = firebaseAuth.currentUser
                    if (usuario == null) {
                        txtEstado.text = "Cuenta creada, pero no se pudo iniciar la sesión."
                        return@addOnCompleteListener
                    }

                    txtEstado.text = "Cuenta creada. Enviando código de verificación…"
                    enviarVerificacionCorreo(usuario)
                }
        }

        btnRecuperar.setOnClickListener {
            val email = emailIngresado()

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                txtEstado.text = "Ingresá un email válido y tocá RECUPERAR."
                return@setOnClickListener
            }

            txtEstado.text = "Enviando correo de recuperación…"

            firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener { tarea ->
                txtEstado.text = when {
                    // The success text does not confirm that an account exists for the email.
                    tarea.isSuccessful -> "Si existe una cuenta para $email, recibirás un correo con instrucciones."
                    tarea.exception?.message == "The email address is badly formatted." -> "Revisá el formato del email."
                    else -> "No se pudo enviar la recuperación. Intentá nuevamente."
                }
            }
        }

        btnVolver.setOnClickListener {
            renderizarModo(modoMenu)
        }

        // The menu is drawn first. An open but unverified account then replaces it with the
        // verification view.
        renderizarModo(modoMenu)

        // Una cuenta ya abierta pero sin correo confirmado vuelve directo a la verificación.
        firebaseAuth.currentUser
            ?.takeIf { !it.isEmailVerified }
            ?.let { mostrarVerificacionCorreoLocal(it, true) }
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        // The identity and entitlement screens skip the wizard, the button sync and the
        // notification handling until the main screen is shown.
        if (pantallaIdentidadVisible || pantallaEntitlementVisible) return
        // The wizard starts only from the main screen while setup is incomplete. The early return
        // defers the button sync and the notification handling until a later resume.
        if (!wizardActivo && pantallaPrincipalVisible && !configuracionInicialLista()) {
            iniciarWizardDePermisos()
            return
        }
        // The flag is cleared before validating, so an ordinary resume later does not validate the
        // wizard step again.
        if (wizardActivo && esperandoRegresoDeAjustes) {
            esperandoRegresoDeAjustes = false
            validarPasoActualDelWizard()
        }
        // This is null until a screen assigns it.
        sincronizarBotonSistema?.invoke()
        procesarReanudacionDesdeNotificacion()
    }

    override fun onPause() {
        // Cleared before super.onPause so that nothing triggered during the pause sees the
        // activity as resumed.
        activityResumed = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // setIntent makes the newest intent the one that getIntent returns, so removeExtra in
        // procesarReanudacionDesdeNotificacion clears the extra from this intent and not from the
        // launch intent.
        setIntent(intent)
        if (
            intent.getBooleanExtra(
                "date.choferpro.nextlab.lab.extra.RESUME_FROM_NOTIFICATION",
                false
            )
        ) {
            // A new tap on the notification resets the consumed flag, so it is handled even if an
            // earlier tap was already handled.
            resumeFromNotificationPending = true
            resumeFromNotificationConsumed = false
            procesarReanudacionDesdeNotificacion()
        }
    }

    private fun procesarReanudacionDesdeNotificacion() {
        // onNewIntent can arrive while the activity is paused or another screen is shown. In that
        // case the pending flag is kept and onResume retries through the call at the end of
        // onResume.
        if (
            !activityResumed ||
            !pantallaPrincipalVisible ||
            !resumeFromNotificationPending ||
            resumeFromNotificationConsumed
        ) {
            return
        }

        // Both flags flip before any further work, and the extra is removed from the current
        // intent. A later onResume, or a recreation that sees the same intent, then finds nothing
        // pending and does not ask for consent a second time.
        resumeFromNotificationConsumed = true
        resumeFromNotificationPending = false
        intent.removeExtra(
            "date.choferpro.nextlab.lab.extra.RESUME_FROM_NOTIFICATION"
        )

        val sistemaActivo = sistemaChoferProEstaActivo()
        val ultimaSesionTerminada =
            preferencias().getBoolean("mediaProjection_last_session_ended", false)

        // When the policy reports that no consent is needed, the only action is to cancel the
        // stopped-capture notification. Otherwise the operation tab is selected and permissions
        // are requested again.
        if (
            !CaptureEndedNotificationPolicy.shouldRequestConsent(
                true,
                sistemaActivo,
                ultimaSesionTerminada
            )
        ) {
            BurbujaService.cancelarNotificacionCapturaDetenida(this)
            return
        }

        // The safe call leaves the tab unchanged when the current layout has no bottomNavigation,
        // and permissions are still requested.
        val bottomNavigation: BottomNavigationView? = findViewById(R.id.bottomNavigation)
        bottomNavigation?.selectedItemId = R.id.nav_operation
        solicitarPermisosYArrancar()
    }
}
