/*
 * Drives the app's screens from one activity, in order: sign-in and email verification, then plan,
 * license and device checks, then a permissions wizard, then the main shell with operation,
 * promotions, help and account tabs. Each stage replaces the content view and sets the pantalla*
 * and wizardActivo flags, which onResume, onBackPressed and the notification-resume path read.
 * License, device and transfer results are dropped when the signed-in uid has changed. The tariff,
 * hour and turbo fields are written to the ChoferProPrefs file through a debounced autosave. The
 * system button starts BurbujaService only after the notification, storage and screen-capture
 * consent steps.
 */
package com.example.choferpro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.example.choferpro.promotions.PromotionHistoryRecord
import com.example.choferpro.promotions.PromotionHistoryStore
import com.example.choferpro.promotions.PromotionSessionStore
import com.example.choferpro.promotions.PromotionTelemetryStore
import com.example.choferpro.promotions.domain.PromotionMode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref

private const val B1_LICENSE_BYPASS = false

private const val PRIVACY_DISCLOSURE_VERSION = 1

/**
 * Suppresses, for the whole class, the lint warning about literal and concatenated strings passed
 * to text views; the class does this throughout.
 */
@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity() {

    // Constante para el permiso
    private val REQUEST_CODE_SCREEN_CAPTURE = 1001
    /**
     * These request codes must stay distinct because onRequestPermissionsResult and
     * onActivityResult route on them: 1002 leads to the legacy storage answer, 1003 to the
     * notifications answer and 1001 to the capture consent.
     */
    private val REQUEST_CODE_AUDITORIA_LEGACY = 1002
    private val REQUEST_CODE_NOTIFICATIONS = 1003
    /**
     * Set only while the main shell is shown, so onResume can repaint the system button; every
     * other screen sets it back to null, so a repaint never reaches views that setContentView has
     * already removed.
     */
    private var sincronizarBotonSistema: (() -> Unit)? = null
    /**
     * True only while activity_shell is the content view; it gates the notification resume and
     * makes back on the account tab switch tabs.
     */
    private var pantallaPrincipalVisible = false
    /**
     * Set in onResume and cleared in onPause, so a notification resume is only processed while the
     * activity is in the foreground.
     */
    private var activityResumed = false
    

    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * These flags tell onResume which screen is up; while the identity or the entitlement screen
     * is showing, onResume returns before touching the wizard or the shell.
     */
    private var pantallaIdentidadVisible = false
    private var pantallaEntitlementVisible = false
    /**
     * True while the account tab is selected; onBackPressed then returns to the operation tab
     * instead of leaving the activity.
     */
    private var cuentaVisible = false
    /**
     * Last license and device results, kept for renderizarCuenta. Each new check overwrites them,
     * and sign-out clears them, so the account tab never shows a previous user's state.
     */
    private var cuentaEntitlementState: EntitlementState? = null
    private var cuentaDeviceValidationResult: DeviceValidationResult? = null
    private var cuentaDeviceValidationTechnicalFailure = false
    /**
     * Set just before a system settings page is opened from the wizard, so the next onResume
     * re-checks the current step once and then clears it.
     */
    private var esperandoRegresoDeAjustes = false

    /**
     * Pending and consumed form a one-shot pair: a notification resume runs once per intent, and
     * onNewIntent re-arms both for a new one.
     */
    private var resumeFromNotificationPending = false
    private var resumeFromNotificationConsumed = false

    /**
     * Each repository and store is built on first use. The grace store reads preferencias(), which
     * needs the activity's context, so it cannot be created when the activity is constructed.
     */
    private val entitlementRepository by lazy { EntitlementRepository() }
    private val planAccessRepository by lazy { PlanAccessRepository() }
    private val deviceValidationRepository by lazy { DeviceValidationRepository() }
    private val emailVerificationRepository by lazy { EmailVerificationRepository() }
    private val accountDeletionRepository by lazy { AccountDeletionRepository() }
    private val entitlementGraceStore by lazy {
        EntitlementGraceStore(preferencias())
    }
    /**
     * The promotion stores receive applicationContext rather than the activity itself.
     */
    private val promotionSessionStore by lazy { PromotionSessionStore(applicationContext) }
    private val promotionTelemetryStore by lazy { PromotionTelemetryStore(applicationContext) }
    private val promotionHistoryStore by lazy { PromotionHistoryStore(applicationContext) }

    // Estados del wizard
    private enum class PasoWizard { BIENVENIDA, PRIVACIDAD, SUPERPOSICION, BATERIA, LISTO }

    /**
     * wizardActivo marks the wizard as the current screen; pasoWizard is the step that
     * mostrarPasoDelWizard draws and validarPasoActualDelWizard re-checks.
     */
    private var wizardActivo = false
    private var pasoWizard = PasoWizard.BIENVENIDA

    /**
     * Autosave state, each entry keyed by preference key: pending holds the scheduled save
     * runnable, lastValid holds the value restored after bad input, dirty lists keys edited since
     * their last save, and restoring lists keys whose text the code itself is setting, so the
     * watcher ignores that change.
     */
    private val autosaveHandler = Handler(Looper.getMainLooper())
    private val autosavePending = mutableMapOf<String, Runnable>()
    private val autosaveLastValid = mutableMapOf<String, String>()
    private val autosaveDirty = mutableSetOf<String>()
    private val autosaveRestoring = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The zone catalog sync is scheduled before any auth work, so it is scheduled even when
        // the user ends up on the identity screen.
        DestinationZoneCatalogSyncScheduler.schedule(this)
        // Read once at creation; for an activity that is already running, onNewIntent handles the
        // same extra.
        resumeFromNotificationPending =
            intent.getBooleanExtra(
                "date.choferpro.nextlab.lab.extra.RESUME_FROM_NOTIFICATION",
                false
            )
        supportActionBar?.hide()
        // The first Firebase setup runs inside runCatching, so a failure is logged and turned into
        // false instead of crashing here.
        val authInicializado = runCatching {
            FirebaseCoreEmulatorConfig.configurar()
            firebaseAuth = FirebaseAuth.getInstance()
            true
        }.getOrElse { e ->
            Log.w("CHOFERPRO_AUTH", "Auth no disponible durante bypass: ${e.message}")
            false
        }

        // The sign-out extra forces a fresh identity screen and returns before the license checks
        // run.
        if (authInicializado && intent.getBooleanExtra("CHOFERPRO_SIGN_OUT_ONCE", false)) {
            firebaseAuth.signOut()
            Log.i(
                "CHOFERPRO_AUTH",
                "DEBUG_SIGN_OUT_PASS currentUser=${firebaseAuth.currentUser == null}"
            )
            mostrarPantallaIdentidad()
            return
        }

        // When the first attempt failed, the same setup runs again outside runCatching, so an
        // exception on this second attempt propagates out of onCreate.
        if (!authInicializado) {
            FirebaseCoreEmulatorConfig.configurar()
            firebaseAuth = FirebaseAuth.getInstance()
        }

        // From here the current user decides between the identity screen and the plan and license
        // checks.
        continuarDespuesDeIdentidad()
    }

    private fun ejecutarValidacionDispositivoDebugSiFueSolicitada() {
        // Does anything only in debug builds, and only when the launch intent carries
        // CHOFERPRO_VALIDATE_DEVICE_ONCE set to true.
        if (!BuildConfig.DEBUG || !intent.getBooleanExtra("CHOFERPRO_VALIDATE_DEVICE_ONCE", false)) {
            return
        }

        // Posting to the decor view queues the work on the main thread after the current setup
        // code returns, which is where the toasts below are shown.
        window.decorView.post {
            // Without an available device key the check stops with a toast, and nothing is sent to
            // the server.
            val deviceKey = when (val result = DeviceKeyProvider(applicationContext).obtener()) {
                is DeviceKeyProvider.Result.Available -> result.deviceKey
                else -> {
                    Log.w("CHOFERPRO_DEVICE", "Validación debug omitida: deviceKey unavailable")
                    Toast.makeText(this, "No se pudo obtener identidad del dispositivo", Toast.LENGTH_LONG).show()
                    return@post
                }
            }

            // A missing session also aborts before any token or network work.
            val user = firebaseAuth.currentUser
            if (user == null) {
                Log.w("CHOFERPRO_AUTH", "DEBUG_VALIDATE_ABORT currentUser=null")
                Toast.makeText(this, "Validación omitida: sesión ausente", Toast.LENGTH_LONG).show()
                return@post
            }

            // getIdToken(true) forces a token refresh first; if the refresh fails, validation is
            // never called and only a toast reports it.
            user.getIdToken(true)
                .addOnSuccessListener {
                    Log.i("CHOFERPRO_AUTH", "DEBUG_TOKEN_REFRESH_PASS currentUser=true")
                    deviceValidationRepository.validar(deviceKey) { resultado ->
                        Log.i("CHOFERPRO_DEVICE", "Validación debug resultado=$resultado")
                        Toast.makeText(this, "Validación: $resultado", Toast.LENGTH_LONG).show()
                    }
                }
                .addOnFailureListener { error ->
                    Log.e("CHOFERPRO_AUTH", "DEBUG_TOKEN_REFRESH_FAIL ${error.message}")
                    Toast.makeText(this, "No se pudo renovar la sesión", Toast.LENGTH_LONG).show()
                }
        }
    }

    private fun continuarDespuesDeIdentidad() {
        // With no user there is nothing to reload, so sign-in is needed.
        if (firebaseAuth.currentUser == null) {
            mostrarPantallaIdentidad()
            return
        }

        pantallaIdentidadVisible = false
        val user = firebaseAuth.currentUser
        if (user == null) {
            mostrarPantallaIdentidad()
            return
        }

        // reload refreshes the user's data, including isEmailVerified. The listener runs on
        // success and on failure, and reads currentUser again: only a present, verified user moves
        // on to the license check, and anyone else goes back to the identity screen.
        user.reload().addOnCompleteListener {
            val actual = firebaseAuth.currentUser
            when {
                actual == null -> mostrarPantallaIdentidad()
                actual.isEmailVerified -> verificarEntitlementYContinuar()
                else -> mostrarPantallaIdentidad()
            }
        }
    }

    private fun verificarEntitlementYContinuar() {
        val user = firebaseAuth.currentUser
        if (user == null) {
            mostrarPantallaIdentidad()
            return
        }
        // The uid is captured now so the entitlement callback can tell whether the user changed
        // while the requests were running.
        val uidConsultado = user.uid
        // The waiting screen clears the wizard and main-screen flags before any network call
        // starts.
        mostrarPantallaVerificandoEntitlement()
        // Plan sync always runs first. A TechnicalFailure is only logged, and the entitlement
        // query follows whatever the outcome.
        planAccessRepository.sincronizar { resultado ->
            if (resultado is PlanAccessOutcome.TechnicalFailure) {
                Log.w("ChoferProPlan", "No se pudo sincronizar plan; se conserva lectura actual: ${resultado.type}")
            }
            verificarEntitlementYContinuarConsultarEntitlement(uidConsultado)
        }
    }

    private fun verificarEntitlementYContinuarConsultarEntitlement(uidConsultado: String) {
        entitlementRepository.consultar(uidConsultado) { estado ->
            // Ignora respuestas de una sesión que ya cambió de usuario
            if (firebaseAuth.currentUser?.uid != uidConsultado) {
                return@consultar
            }
            // The stored device results are reset on each license answer, so the account tab never
            // combines a new license with an older device result.
            cuentaEntitlementState = estado
            cuentaDeviceValidationResult = null
            cuentaDeviceValidationTechnicalFailure = false

            // A device key is read only for the Active and NetworkError states. For every other
            // state the gate policy receives a null key, and no grace record is read.
            val deviceKey = if (
                estado is EntitlementState.Active ||
                estado is EntitlementState.NetworkError
            ) {
                when (val deviceKeyResult = DeviceKeyProvider(applicationContext).obtener()) {
                    is DeviceKeyProvider.Result.Available -> deviceKeyResult.deviceKey
                    else -> null
                }
            } else {
                null
            }
            // Grace is looked up per uid and device key; it is null whenever there is no key.
            val gracia = deviceKey?.let { entitlementGraceStore.obtener(uidConsultado, it) }

            // The policy decides from the license state, the uid, the key, the grace record and
            // the current time in milliseconds; this code only routes its decision to the matching
            // path.
            when (
                val decision = DeviceAccessGatePolicy.despuesDeEntitlement(
                    estado,
                    uidConsultado,
                    deviceKey,
                    gracia,
                    System.currentTimeMillis()
                )
            ) {
                is EntitlementGateDecision.ValidateDevice -> {
                    // The cast relies on the policy returning ValidateDevice only for an Active
                    // state; a ValidateDevice decision for any other state would throw
                    // ClassCastException here.
                    val entitlement = (estado as EntitlementState.Active).entitlement
                    validarDispositivoYContinuar(uidConsultado, entitlement, decision.deviceKey)
                }
                // Offline grace skips device validation and continues down the licensed path, with
                // a toast.
                EntitlementGateDecision.ContinueOfflineGrace -> continuarConGraciaOffline()
                is EntitlementGateDecision.Block -> manejarBloqueoDeAcceso(
                    uidConsultado,
                    decision.reason,
                    decision.invalidarGracia
                )
            }
        }
    }

    private fun validarDispositivoYContinuar(uid: String, entitlement: Entitlement, deviceKey: String) {
        // The callback forwards the uid, key and license, so the result handler can re-check the
        // user and store grace for exactly this key.
        deviceValidationRepository.validar(deviceKey) { resultado ->
            validarDispositivoYContinuarResultado(
                uid = uid,
                deviceKey = deviceKey,
                entitlement = entitlement,
                resultado = resultado
            )
        }
    }

    private fun solicitarEliminacionDeCuenta() {
        // firebaseAuth stays uninitialized if setup failed, so the isInitialized check avoids an
        // UninitializedPropertyAccessException and treats that case as no user.
        val usuario = if (::firebaseAuth.isInitialized) firebaseAuth.currentUser else null
        val email = usuario?.email
        // A null or blank email stops here. The password reauthentication later depends on this,
        // because it builds its credential from the same email.
        if (email.isNullOrBlank()) {
            Toast.makeText(this, "No hay una cuenta autenticada para eliminar.", Toast.LENGTH_SHORT).show()
            return
        }
        // Deletion needs two confirmations: this permanent-action warning first, then the password
        // dialog opened from CONTINUAR.
        AlertDialog.Builder(this)
            .setTitle("Eliminar cuenta y datos")
            .setMessage("Esta acción es permanente. Se eliminarán tu cuenta y los datos asociados a la identidad de Chofer Pro. Para continuar tendrás que confirmar tu contraseña.")
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("CONTINUAR") { _, _ ->
                mostrarDialogoReautenticacionParaEliminacion(usuario)
            }
            .show()
    }

    private fun renderizarCuenta() {
        val usuario = if (::firebaseAuth.isInitialized) firebaseAuth.currentUser else null
        // CuentaPresentation turns the email and the stored license and device results into the
        // four strings shown on the account tab.
        val vista = CuentaPresentation.construir(
            usuario?.email,
            cuentaEntitlementState,
            cuentaDeviceValidationResult,
            cuentaDeviceValidationTechnicalFailure
        )

        findViewById<TextView>(R.id.txtCuentaEmail).text = vista.email
        findViewById<TextView>(R.id.txtCuentaLicencia).text = vista.licencia
        findViewById<TextView>(R.id.txtCuentaVigencia).text = vista.vigencia
        findViewById<TextView>(R.id.txtCuentaDispositivo).text = vista.dispositivo

        // Both account buttons show only with a signed-in user. Their listeners are set again on
        // every render, which replaces the previous ones.
        val btnCerrarSesion = findViewById<Button>(R.id.btnCuentaCerrarSesion)
        btnCerrarSesion.visibility = if (usuario == null) View.GONE else View.VISIBLE
        btnCerrarSesion.setOnClickListener {
            cerrarSesionYMostrarIdentidad()
        }

        val btnEliminarCuenta = findViewById<Button>(R.id.btnCuentaEliminarCuenta)
        btnEliminarCuenta.visibility = if (usuario != null) View.VISIBLE else View.GONE
        btnEliminarCuenta.setOnClickListener {
            solicitarEliminacionDeCuenta()
        }
    }

    private fun mostrarPantallaVerificandoEntitlement() {
        // Clearing the main-screen flag and sincronizarBotonSistema keeps onResume from repainting
        // shell views that setContentView is about to remove.
        pantallaEntitlementVisible = true
        wizardActivo = false
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        // Only the title and status text are set here; the retry and sign-out buttons keep
        // whatever state the layout declares.
        setContentView(R.layout.activity_entitlement)
        findViewById<TextView>(R.id.txtEntitlementTitulo).text =
            "Verificando acceso"
        findViewById<TextView>(R.id.txtEntitlementEstado).text =
            "Estamos verificando la licencia de esta cuenta."
    }

    private fun mostrarPantallaEntitlement(titulo: String, estado: String) {
        pantallaEntitlementVisible = true
        wizardActivo = false
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        setContentView(R.layout.activity_entitlement)
        findViewById<TextView>(R.id.txtEntitlementTitulo).text = titulo
        findViewById<TextView>(R.id.txtEntitlementEstado).text = estado
        // Retry runs the whole plan, license and device sequence again from the start.
        findViewById<Button>(R.id.btnEntitlementReintentar).apply {
            visibility = View.VISIBLE
            setOnClickListener { verificarEntitlementYContinuar() }
        }
        findViewById<Button>(R.id.btnEntitlementCerrarSesion).apply {
            visibility = View.VISIBLE
            setOnClickListener { cerrarSesionYMostrarIdentidad() }
        }
    }

    private fun continuarDespuesDeEntitlementActivo() {
        pantallaEntitlementVisible = false
        // When overlay permission and the battery condition already hold, the setup flag is
        // written and the main shell opens directly; otherwise the wizard takes over.
        if (configuracionInicialLista()) {
            marcarConfiguracionInicialCompletada()
            mostrarPantallaPrincipal()
        } else {
            iniciarWizardDePermisos()
        }
    }

    private fun validarDispositivoYContinuarResultado(
        uid: String,
        deviceKey: String,
        entitlement: Entitlement,
        resultado: DeviceValidationOutcome
    ) {
        // Ignore results that arrive after the signed-in user changed
        if (firebaseAuth.currentUser?.uid != uid) return

        // The account tab's device state is updated for every outcome, before the gate decision is
        // made.
        when (resultado) {
            is DeviceValidationOutcome.Business -> {
                cuentaDeviceValidationResult = resultado.result
                cuentaDeviceValidationTechnicalFailure = false
            }
            is DeviceValidationOutcome.TechnicalFailure -> {
                cuentaDeviceValidationResult = null
                cuentaDeviceValidationTechnicalFailure = true
            }
        }

        // Grace is read again here, after the network call, so the policy decides on what is
        // stored at this moment.
        when (val decision = DeviceAccessGatePolicy.despuesDeDeviceValidation(
            resultado,
            uid,
            deviceKey,
            entitlementGraceStore.obtener(uid, deviceKey),
            System.currentTimeMillis()
        )) {
            DeviceGateDecision.ContinueOnlineAuthorized -> {
                // The remote authorization is saved with the license end time in epoch
                // milliseconds, or null when the license has no end date. If the save fails,
                // access is blocked as DEVICE_KEY_UNAVAILABLE and grace is not invalidated.
                val guardado = entitlementGraceStore.guardarValidacionRemotaCompleta(
                    uid,
                    deviceKey,
                    entitlement.validUntil?.toDate()?.time,
                    System.currentTimeMillis()
                )
                if (!guardado) {
                    manejarBloqueoDeAcceso(uid, AccessGateBlockReason.DEVICE_KEY_UNAVAILABLE, false)
                } else {
                    // The authorization is logged, and the app moves on, only after the grace
                    // write succeeded.
                    CajaNegraDiagnostica.registrar(this, "DEVICE_AUTHORIZED")
                    continuarDespuesDeEntitlementActivo()
                }
            }

            DeviceGateDecision.ContinueOfflineGrace -> continuarConGraciaOffline()

            is DeviceGateDecision.Block ->
                manejarBloqueoDeAcceso(uid, decision.reason, decision.invalidarGracia)
        }
    }

    private fun continuarConGraciaOffline() {
        // Both gate stages end here for offline grace: the event is logged, a short toast is
        // shown, and the normal post-license path runs.
        CajaNegraDiagnostica.registrar(this, "ENTITLEMENT_OFFLINE_GRACE")
        Toast.makeText(
            this,
            "Acceso temporal sin conexión",
            Toast.LENGTH_SHORT
        ).show()
        continuarDespuesDeEntitlementActivo()
    }

    private fun manejarBloqueoDeAcceso(
        uid: String,
        reason: AccessGateBlockReason,
        invalidarGracia: Boolean
    ) {
        // Grace for the whole uid is invalidated before any screen is shown, but only when the
        // policy sets invalidarGracia.
        if (invalidarGracia) {
            entitlementGraceStore.invalidar(uid)
        }
        // A required device change gets its own screen, with a transfer action, instead of the
        // generic block screen.
        if (reason == AccessGateBlockReason.DEVICE_CHANGE_REQUIRED) {
            CajaNegraDiagnostica.registrar(this, "DEVICE_CHANGE_REQUIRED")
            mostrarPantallaCambioDispositivo(uid)
            return
        }
        // The when is an expression over the enum, so it must cover every reason, the
        // device-change case included. Each reason maps to a log code, a title and a message. For
        // example, ENTITLEMENT_INVALID logs ENTITLEMENT_ERROR, the same code as the four network
        // and technical reasons, while DEVICE_KEY_UNAVAILABLE logs DEVICE_KEY_ERROR.
        val (codigo, titulo, mensaje) = when (reason) {
            AccessGateBlockReason.DEVICE_CHANGE_REQUIRED -> Triple(
                "DEVICE_CHANGE_REQUIRED",
                "Cambio de dispositivo",
                "Se requiere autorizar el cambio de dispositivo."
            )
            AccessGateBlockReason.DEVICE_REVOKED -> Triple(
                "DEVICE_REVOKED",
                "Dispositivo revocado",
                "Este dispositivo fue revocado."
            )
            AccessGateBlockReason.ENTITLEMENT_REVOKED -> Triple(
                "ENTITLEMENT_REVOKED",
                "Licencia revocada",
                "Tu licencia fue revocada."
            )
            AccessGateBlockReason.ENTITLEMENT_EXPIRED -> Triple(
                "ENTITLEMENT_EXPIRED",
                "Licencia vencida",
                "Tu licencia venció."
            )
            AccessGateBlockReason.ENTITLEMENT_NOT_FOUND -> Triple(
                "ENTITLEMENT_NOT_FOUND",
                "Acceso no habilitado",
                "Tu acceso no está habilitado."
            )
            AccessGateBlockReason.ENTITLEMENT_INVALID -> Triple(
                "ENTITLEMENT_ERROR",
                "Licencia no válida",
                "Tu licencia no es válida."
            )
            AccessGateBlockReason.DEVICE_KEY_UNAVAILABLE -> Triple(
                "DEVICE_KEY_ERROR",
                "No se pudo verificar el dispositivo",
                "Intentá nuevamente."
            )
            AccessGateBlockReason.ENTITLEMENT_NETWORK,
            AccessGateBlockReason.DEVICE_TECHNICAL_NETWORK,
            AccessGateBlockReason.DEVICE_TECHNICAL_INTERNAL,
            AccessGateBlockReason.DEVICE_TECHNICAL_UNKNOWN -> Triple(
                "ENTITLEMENT_ERROR",
                "No se pudo verificar la licencia",
                "Comprobá tu conexión a Internet e intentá nuevamente."
            )
        }
        // The diagnostic code is recorded before the block screen replaces the current view.
        CajaNegraDiagnostica.registrar(this, codigo)
        mostrarPantallaEntitlement(titulo, mensaje)
    }

    private fun mostrarPantallaCambioDispositivo(uid: String) {
        pantallaEntitlementVisible = true
        wizardActivo = false
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        // Reuses the entitlement layout and relabels its two buttons for the transfer case.
        setContentView(R.layout.activity_entitlement)

        val estado = findViewById<TextView>(R.id.txtEntitlementEstado)
        estado.text =
            "Esta cuenta está activa en otro dispositivo. Si autorizás este teléfono, el anterior dejará de tener acceso."
        findViewById<TextView>(R.id.txtEntitlementTitulo).text = "Cambio de dispositivo"

        findViewById<Button>(R.id.btnEntitlementReintentar).apply {
            visibility = View.VISIBLE
            text = "AUTORIZAR ESTE DISPOSITIVO"
            // The button is disabled for the duration of an attempt and re-enabled on each failure
            // path, so this screen runs one transfer at a time.
            setOnClickListener {
                CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CLICK")
                Log.i("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CLICK")
                isEnabled = false
                estado.text = "Preparando autorización…"
                val uidActual = firebaseAuth.currentUser?.uid
                // runCatching also catches an exception thrown by the key provider; an exception
                // and a non-Available result both end as a null key.
                val deviceKey = runCatching {
                    DeviceKeyProvider(applicationContext).obtener()
                }.onFailure {
                    Log.e("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_KEY_EXCEPTION", it)
                    CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_KEY_EXCEPTION")
                }.getOrNull().let {
                    (it as? DeviceKeyProvider.Result.Available)?.deviceKey
                }
                // The click is refused when the signed-in uid no longer matches the uid this
                // screen was built for, or when no key is available; the button becomes usable
                // again.
                if (uidActual != uid || deviceKey == null) {
                    CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_KEY_UNAVAILABLE")
                    isEnabled = true
                    estado.text =
                        "No se pudo identificar este dispositivo. Cerrá sesión e intentá nuevamente."
                    return@setOnClickListener
                }
                CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CALL_START")
                Log.i("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CALL_START")
                estado.text = "Autorizando este dispositivo…"
                // This runCatching catches only exceptions thrown while starting the call.
                // Results, failures included, arrive in the callback.
                runCatching {
                    deviceValidationRepository.transferir(deviceKey) { resultado ->
                        runOnUiThread {
                            if (firebaseAuth.currentUser?.uid != uid) return@runOnUiThread
                            when (resultado) {
                                is DeviceValidationOutcome.Business ->
                                    if (resultado.result is DeviceValidationResult.Authorized) {
                                        CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CALL_SUCCESS")
                                        Log.i("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CALL_SUCCESS")
                                        estado.text = "Dispositivo autorizado. Verificando acceso…"
                                        // After authorization the full plan, license and device
                                        // sequence runs again, rather than continuing straight to
                                        // the app.
                                        verificarEntitlementYContinuar()
                                    } else {
                                        CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CALL_REJECTED")
                                        Log.w("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CALL_REJECTED")
                                        isEnabled = true
                                        estado.text = "El servidor rechazó el cambio. Volvé a intentarlo."
                                    }
                                is DeviceValidationOutcome.TechnicalFailure -> {
                                    CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CALL_FAIL")
                                    Log.e("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CALL_FAIL result=$resultado")
                                    isEnabled = true
                                    estado.text =
                                        "No se pudo autorizar el cambio. Comprobá Internet e intentá nuevamente."
                                }
                            }
                        }
                    }
                }.onFailure {
                    Log.e("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_LOCAL_EXCEPTION", it)
                    CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_LOCAL_EXCEPTION")
                    isEnabled = true
                    estado.text =
                        "No se pudo iniciar la autorización. Intentá nuevamente."
                }
            }
        }

        findViewById<Button>(R.id.btnEntitlementCerrarSesion).apply {
            visibility = View.VISIBLE
            text = "CERRAR SESIÓN"
            setOnClickListener {
                cerrarSesionYMostrarIdentidad()
            }
        }
    }

    private fun mostrarDialogoReautenticacionParaEliminacion(usuario: FirebaseUser) {
        // The dialog body is built in code: an explanation and a password field with masked input.
        val contenido = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 8, 48, 0)
        }
        val explicacion = TextView(this).apply {
            text = "Confirmá tu identidad para autorizar la eliminación definitiva."
            setTextColor(Color.WHITE)
        }
        val contrasena = EditText(this).apply {
            hint = "Contraseña"
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        contenido.addView(explicacion)
        contenido.addView(contrasena)

        val dialogo = AlertDialog.Builder(this)
            .setTitle("Confirmar identidad")
            .setView(contenido)
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("ELIMINAR", null)
            .create()

        // The positive button's listener is replaced so the dialog stays open until reauthentication succeeds.
        dialogo.setOnShowListener {
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val clave = contrasena.text.toString()
                // A blank password gets a field error, and nothing is sent.
                if (clave.isBlank()) {
                    contrasena.error = "Ingresá tu contraseña"
                    return@setOnClickListener
                }
                // The button stays disabled while reauthentication runs, so repeated taps cannot
                // start more attempts.
                dialogo.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                // The !! relies on solicitarEliminacionDeCuenta having checked that the email is
                // not blank before this dialog could open.
                val credencial =
                    EmailAuthProvider.getCredential(usuario.email!!, clave)
                usuario.reauthenticate(credencial)
                    .addOnSuccessListener {
                        // Deletion starts only after reauthentication succeeds, and the dialog is
                        // dismissed first.
                        dialogo.dismiss()
                        ejecutarEliminacionDeCuenta()
                    }
                    .addOnFailureListener { error ->
                        Log.w(
                            "ChoferProAccount",
                            "Reautenticación rechazada para eliminación",
                            error,
                        )
                        // On rejection the button comes back and the typed password is cleared;
                        // the account is not touched.
                        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                            true
                        contrasena.text?.clear()
                        Toast.makeText(
                            this,
                            "No se pudo confirmar tu identidad. La cuenta sigue intacta.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
            }
        }
        dialogo.show()
    }

    private fun ejecutarEliminacionDeCuenta() {
        // The button is looked up in the current content view, which has to be the main shell for
        // it to be found.
        val boton = findViewById<Button>(R.id.btnCuentaEliminarCuenta)
        boton.isEnabled = false
        boton.text = "ELIMINANDO..."

        accountDeletionRepository.eliminar { resultado ->
            runOnUiThread {
                when (resultado) {
                    // On deletion, the session is signed out and the capture-stopped notification
                    // is cancelled before the identity screen appears.
                    AccountDeletionOutcome.Deleted -> {
                        firebaseAuth.signOut()
                        BurbujaService.cancelarNotificacionCapturaDetenida(this)
                        Toast.makeText(
                            this,
                            "Cuenta y datos eliminados.",
                            Toast.LENGTH_LONG,
                        ).show()
                        mostrarPantallaIdentidad()
                    }

                    is AccountDeletionOutcome.Rejected,
                    is AccountDeletionOutcome.TechnicalFailure -> {
                        // Rejected and technical failures share one path: the button label and
                        // state are restored, and the message says the account is intact.
                        boton.isEnabled = true
                        boton.text = "ELIMINAR CUENTA Y DATOS"
                        Toast.makeText(
                            this,
                            "No se pudo eliminar la cuenta. La cuenta sigue intacta.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }

    private fun configurarPromociones() {
        val modeReal = findViewById<RadioButton>(R.id.rbPromotionReal)
        val modeGong = findViewById<RadioButton>(R.id.rbPromotionGong)
        val trips = findViewById<EditText>(R.id.etPromotionTrips)
        val minutes = findViewById<EditText>(R.id.etPromotionMinutes)
        val status = findViewById<TextView>(R.id.txtPromotionStatus)
        val start = findViewById<Button>(R.id.btnPromotionStart)
        val gongTrip = findViewById<Button>(R.id.btnGongTrip)
        val modeHelp = findViewById<TextView>(R.id.txtPromotionModeHelp)
        val parameterSummary = findViewById<TextView>(R.id.txtPromotionParameterSummary)
        val historyContainer = findViewById<LinearLayout>(R.id.promotionHistoryContainer)
        val historyAll = findViewById<Button>(R.id.btnPromotionHistoryAll)
        // History times show hour and minute, then day, month and year, in the device's time zone.
        val dateFormatter = DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")
            .withZone(ZoneId.systemDefault())
        // A mutable box, so the show-all choice stays the same across the click listeners and
        // render calls that share it.
        val showAllHistory = Ref.BooleanRef()

        // Each setup resets the form to Gong mode, 11 trips and 210 minutes, which the summary
        // shows as 3 h 30 min.
        modeGong.isChecked = true
        trips.setText("11")
        minutes.setText("210")

        // Both listeners act only when their radio becomes checked, and renderModeHelp reads
        // modeReal, so a change in either direction shows the matching text.
        modeReal.setOnCheckedChangeListener { _, checked ->
            if (checked) renderModeHelp(modeHelp, modeReal)
        }
        modeGong.setOnCheckedChangeListener { _, checked ->
            if (checked) renderModeHelp(modeHelp, modeReal)
        }
        renderModeHelp(modeHelp, modeReal)
        // One watcher serves both fields, because the summary needs both values whichever one
        // changed.
        val parameterWatcher = ParameterWatcher(trips, minutes, parameterSummary)

        trips.addTextChangedListener(parameterWatcher)
        minutes.addTextChangedListener(parameterWatcher)
        // An explicit first render is needed because setText ran before the watcher was attached.
        renderParameterSummary(trips, minutes, parameterSummary)

        // Each tap switches between the newest five records and the full list, then rebuilds the
        // list.
        historyAll.setOnClickListener {
            showAllHistory.element = !showAllHistory.element
            renderHistory(
                showAllHistory, historyContainer, historyAll, dateFormatter,
                modeReal, modeGong, trips, minutes,
            )
        }

        start.setOnClickListener {
            alternarSesionPromocion(
                trips, minutes, modeReal, status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeGong,
            )
        }

        gongTrip.setOnClickListener {
            registrarViajeGong(
                status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes,
            )
        }

        // An active Gong session brings its bubble back when the screen is set up again.
        val record = promotionSessionStore.current()
        // The bubble is restarted only for an active session in GONG mode; an active REAL session
        // does not restart it.
        if (record?.active == true && promotionSessionStore.current()?.mode == PromotionMode.GONG) {
            GongBubbleService.start(this)
        }
        // Draws the status panel, the start button and the history from the stored session.
        renderPromociones(
            status, gongTrip, start, dateFormatter, showAllHistory,
            historyContainer, historyAll, modeReal, modeGong, trips, minutes,
        )
    }

    private fun renderModeHelp(
        modeHelp: TextView,
        modeReal: RadioButton,
    ) {
        // The help text depends only on modeReal: anything that is not REAL is described as Gong.
        modeHelp.text = if (modeReal.isChecked) {
            "Promoción real: seguí las condiciones oficiales.\n" +
                "El sistema no va a afirmar que un viaje cuenta si no tiene evidencia."
        } else {
            "Modo Gong: practicá con un desafío propio, sin premio de la plataforma.\n" +
                "Sirve para entrenar ritmo y selección de viajes."
        }
    }

    /**
     * Living in the companion lets ConfigurarPromocionesParameterWatcher call it without an
     * activity instance, while the inner ParameterWatcher reaches it directly.
     */
    companion object {
        internal fun renderParameterSummary(
            trips: EditText,
            minutes: EditText,
            parameterSummary: TextView,
        ) {
            // Non-numeric, empty, zero or negative input in either field shows a prompt instead of
            // a summary.
            val target = trips.text.toString().toIntOrNull()
            val duration = minutes.text.toString().toIntOrNull()
            if (target == null || duration == null || target <= 0 || duration <= 0) {
                parameterSummary.text = "Indicá viajes y minutos para ver el resumen."
                return
            }
            // Integer division splits the minutes: 210 gives 3 h and 30 min, 120 gives "2 h", 45
            // gives "45 min". With 11 trips and 210 minutes the summary reads "11 viajes en 210
            // minutos = 11 viajes dentro de 3 h 30 min.".
            val hours = duration / 60
            val remainingMinutes = duration % 60
            val durationLabel = when {
                hours > 0 && remainingMinutes > 0 -> "$hours h $remainingMinutes min"
                hours > 0 -> "$hours h"
                else -> "$remainingMinutes min"
            }
            parameterSummary.text = "$target viajes en $duration minutos = " +
                    "$target viajes dentro de $durationLabel."
        }
    }

    private fun renderHistory(
        showAllHistory: Ref.BooleanRef,
        historyContainer: LinearLayout,
        historyAll: Button,
        dateFormatter: DateTimeFormatter,
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        minutes: EditText,
    ) {
        // The list order comes from the store; when collapsed, the first five entries in that
        // order are shown.
        val history = promotionHistoryStore.list()
        val visible = if (showAllHistory.element) history else history.take(5)
        // The container is rebuilt from scratch on every render, so card views and their listeners
        // are never reused.
        historyContainer.removeAllViews()
        if (visible.isEmpty()) {
            historyContainer.addView(TextView(this).apply {
                text = "Todavía no hay sesiones guardadas."
                setTextColor(Color.LTGRAY)
                textSize = 14f
                setPadding(12, 12, 12, 12)
            })
        } else {
            visible.forEach { record ->
                val card = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(12, 12, 12, 8)
                    setBackgroundResource(R.drawable.panel_status)
                }
                val modeLabel = if (record.mode == PromotionMode.GONG) "Modo Gong" else "Promoción real"
                // Time used runs from the start to the last record and is clamped at zero.
                // Example: 10:00 to 12:30 is 9000 s, or 150 min; with 10 trips the average is 9000
                // / 10 / 60 = 15.0 min/viaje. Locale.US keeps the decimal separator a dot, and
                // zero trips shows the no-trips text.
                val usedSeconds = Duration.between(record.startedAt, record.endedAt).seconds.coerceAtLeast(0)
                val usedMinutes = usedSeconds / 60
                val averageMinutes = if (record.completedTrips > 0) {
                    usedSeconds.toDouble() / record.completedTrips.toDouble() / 60.0
                } else {
                    null
                }
                val averageLabel = averageMinutes?.let {
                    String.format(Locale.US, "%.1f min/viaje", it)
                } ?: "sin viajes registrados"
                // A reached target shows the whole minutes left before the deadline, which is the
                // start plus durationMinutes. Example: starting 10:00 with 210 minutes and a last
                // record at 12:30 gives a 13:30 deadline and "60 min sobrantes"; ending after the
                // deadline gives 0. Otherwise the card shows the trips still missing, never below
                // zero.
                val result = if (record.completedTrips >= record.targetTrips) {
                    val deadline = record.startedAt.plusSeconds(record.durationMinutes * 60L)
                    val spareMinutes = Duration.between(record.endedAt, deadline)
                        .seconds.coerceAtLeast(0) / 60
                    "$spareMinutes min sobrantes"
                } else {
                    "faltan ${(record.targetTrips - record.completedTrips).coerceAtLeast(0)} viajes"
                }

                // The summary line joins the mode, progress, start time, stored status, and the
                // figures computed above.
                card.addView(TextView(this).apply {
                    text = "$modeLabel · ${record.completedTrips}/${record.targetTrips} viajes\n" +
                            "${dateFormatter.format(record.startedAt)} · ${record.status}\n" +
                            "$usedMinutes min utilizados · $averageLabel · $result"
                    setTextColor(Color.WHITE)
                    textSize = 14f
                })

                // The detail starts hidden. It lists each trip with its accept time and either its
                // finish time or "pendiente", or a fallback line when the record holds no trips.
                val detail = TextView(this).apply {
                    visibility = View.GONE
                    text = "Configuración: ${record.targetTrips} viajes en " +
                            "${record.durationMinutes} minutos\n" +
                            "Inicio: ${dateFormatter.format(record.startedAt)}\n" +
                            "Último registro: ${dateFormatter.format(record.endedAt)}\n" +
                            "Resultado: ${record.completedTrips}/${record.targetTrips} viajes\n" +
                            "Tiempo utilizado: $usedMinutes min\n" +
                            "Promedio: $averageLabel\n" +
                            "Estado: ${record.status}\n\n" +
                            "Registro de viajes:\n${
                                if (record.trips.isEmpty()) {
                                    "Sin detalle individual disponible para esta sesión."
                                } else {
                                    record.trips.joinToString("\n") { trip ->
                                        "Viaje ${trip.number}: aceptado ${
                                            dateFormatter.format(trip.acceptedAt)
                                        } · ${trip.finishedAt?.let {
                                            "finalizado ${dateFormatter.format(it)}"
                                        } ?: "pendiente"}"
                                    }
                                }
                            }"
                    setTextColor(Color.LTGRAY)
                    textSize = 13f
                    setPadding(0, 10, 0, 4)
                }
                card.addView(detail)
                card.addView(Button(this).apply {
                    text = "VER DETALLE"
                    setTextColor(Color.WHITE)
                    setBackgroundResource(R.drawable.selector_uber)
                    // Reads the detail's current visibility, flips it, then sets the button label
                    // to match the new state.
                    setOnClickListener {
                        detail.visibility = if (detail.visibility == View.VISIBLE) {
                            View.GONE
                        } else View.VISIBLE
                        text = if (detail.visibility == View.VISIBLE) {
                            "OCULTAR DETALLE"
                        } else "VER DETALLE"
                    }
                })
                // Only Gong records offer to copy their settings into the form; setting the two
                // fields fires the parameter watcher, which updates the summary.
                if (record.mode == PromotionMode.GONG) {
                    card.addView(Button(this).apply {
                        text = "REPETIR CONFIGURACIÓN"
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.selector_uber)
                        setOnClickListener {
                            modeGong.isChecked = true
                            trips.setText(record.targetTrips.toString())
                            minutes.setText(record.durationMinutes.toString())
                        }
                    })
                }
                historyContainer.addView(card)
            }
        }
        // The toggle button appears only with more than five records, and its label names the view
        // a tap would switch to.
        historyAll.visibility = if (history.size > 5) View.VISIBLE else View.GONE
        historyAll.text = if (showAllHistory.element) {
            "MOSTRAR ÚLTIMAS 5"
        } else "VER TODO"
    }

    /**
     * Inner version of the summary watcher, used by configurarPromociones. It renders in
     * onTextChanged, so the summary follows every edit in either field.
     */
    private inner class ParameterWatcher(
        private val summaryTrips: EditText,
        private val summaryMinutes: EditText,
        private val parameterSummary: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            renderParameterSummary(summaryTrips, summaryMinutes, parameterSummary)
        }
        override fun afterTextChanged(s: Editable?) = Unit
    }

    /**
     * Flips a detail view's visibility and sets the matching button label, the same logic as the
     * inline listener in renderHistory.
     */
    private fun alternarDetalleHistorial(detail: TextView, boton: Button) {
        detail.visibility = if (detail.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        boton.text = if (detail.visibility == View.VISIBLE) "OCULTAR DETALLE" else "VER DETALLE"
    }

    /**
     * Copies a history record's target and duration into the form in Gong mode, unchecking REAL
     * explicitly, and tells the user that progress restarts from zero.
     */
    private fun cargarConfiguracionDeHistorial(
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        record: PromotionHistoryRecord,
        minutes: EditText
    ) {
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

    /**
     * Flips the show-all flag and rebuilds the history list with the same views.
     */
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
        // Only an active stored session counts as running; an inactive stored session draws the
        // same panel as no session.
        val current = promotionSessionStore.current()
        if (current != null && current.active) {
            val modo = if (current.mode == PromotionMode.GONG) "Modo Gong" else "Promoción real"
            val gongDescription = if (current.mode == PromotionMode.GONG) {
                "\n\nCada registro simula un viaje aceptado y finalizado. El último debe registrarse antes del cierre."
            } else {
                "\n\nLos viajes sólo se contabilizarán con evidencia; observar una tarjeta no equivale a aceptar o completar."
            }
            // Remaining trips are clamped at zero, so a session past its target shows 0 rather
            // than a negative count.
            status.text = "$modo activa\nObjetivo: ${current.targetTrips} viajes\nInicio: " +
                dateFormatter.format(current.startedAt) +
                "\nFinalización configurada: " +
                dateFormatter.format(current.deadline) + "\nViajes confirmados: " +
                current.completedTrips + "\nViajes restantes: " +
                (current.targetTrips - current.completedTrips).coerceAtLeast(0) +
                gongDescription
            status.setBackgroundResource(R.drawable.panel_promotion_active)
            // Both branches hide gongTrip; only the start button's label and drawable change with
            // the session state.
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
        // History is redrawn on every status render, so it includes any record just stopped or
        // completed.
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
        // With an active session the button stops it. The telemetry event and the FINALIZADA
        // history entry are written from the session read before stop() is called.
        if (existing != null && existing.active) {
            promotionTelemetryStore.record(existing.id, "PROMOTION_SESSION_STOPPED")
            promotionHistoryStore.upsert(existing, "FINALIZADA")
            promotionSessionStore.stop()
            // The bubble service is stopped whichever mode the session had.
            GongBubbleService.stop(this)
            renderPromociones(
                status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes
            )
            return
        }
        // Starting needs both fields to parse as positive integers; otherwise only a toast appears
        // and nothing is stored.
        val target = trips.text.toString().toIntOrNull()
        val duration = minutes.text.toString().toIntOrNull()
        if (target != null && target > 0 && duration != null && duration > 0) {
            // The mode is REAL only when its radio is checked; any other state starts GONG, which
            // also starts the bubble.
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
        // Success is detected by comparing completedTrips before and after the call: a null result
        // or an unchanged count both mean nothing was recorded.
        val before = promotionSessionStore.current()
        val updated = promotionSessionStore.recordGongTrip()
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
            // Reaching the target writes an OBJETIVO COMPLETADO history entry; this code does not
            // stop the session.
            if (updated.completedTrips >= updated.targetTrips) {
                promotionHistoryStore.upsert(updated, "OBJETIVO COMPLETADO")
            }
            renderPromociones(
                status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes
            )
            return
        }
        // Any failure is reported as needing a pending trip started from the Gong bubble, and the
        // screen is repainted anyway.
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

    private fun renderMode(mode: Ref.IntRef, modoMenu: Int, etEmail: EditText, etPassword: EditText, etConfirmacion: EditText, modoCrear: Int, etCodigo: EditText, btnVerificarCorreo: Button, btnReenviarCodigo: Button, btnRecuperar: Button, modoLogin: Int, btnVolver: Button, txtEstado: TextView, btnIngresar: Button, btnCrear: Button, modo: Int) {
    // Stores the new mode in the shared box, so the click handlers know which step of the two-step
    // buttons they are in.
    mode.element = modo
        // Any mode other than the menu shows the email, password and back controls. The
        // confirmation appears only in create mode, and the recover button only in login mode.
        // Example: modo 2 shows email, password and confirmation, labels CREAR CUENTA, and hides
        // INICIAR SESIÓN.
        val modoEntrada = modo != modoMenu

        etEmail.visibility = if (modoEntrada) View.VISIBLE else View.GONE
        etPassword.visibility = if (modoEntrada) View.VISIBLE else View.GONE
        etConfirmacion.visibility = if (modo == modoCrear) View.VISIBLE else View.GONE
        // Verification controls are always hidden here; only mostrarVerificacionCorreoLocal shows
        // them.
        etCodigo.visibility = View.GONE
        btnVerificarCorreo.visibility = View.GONE
        btnReenviarCodigo.visibility = View.GONE
        btnRecuperar.visibility = if (modo == modoLogin) View.VISIBLE else View.GONE
        btnVolver.visibility = if (modoEntrada) View.VISIBLE else View.GONE

        // modoMenu and modoLogin are parameters, so each branch compares by equality; any other
        // value, modoCrear included, takes the else branch.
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

    /**
     * The email is trimmed, while the password is taken exactly as typed, spaces included.
     */
    private fun emailIngresado(etEmail: EditText): String = etEmail.text.toString().trim()

    private fun passwordIngresada(etPassword: EditText): String = etPassword.text.toString()

    private fun mostrarPantallaIdentidad() {
        // sincronizarBotonSistema is not cleared here, but onResume returns early while
        // pantallaIdentidadVisible is true, so the callback is not run.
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

        // The mode numbers are local, and the current mode lives in an IntRef, so the nested
        // functions and click listeners all share one mutable value.
        val modoMenu = 0
        val modoLogin = 1
        val modoCrear = 2
        val modoActual = Ref.IntRef().apply { element = modoMenu }

        // These local helpers shadow the member versions and read this screen's fields directly.
        fun emailIngresado(): String = etEmail.text.toString().trim()

        fun passwordIngresada(): String = etPassword.text.toString()

        // Thin wrapper that passes this screen's views to renderMode.
        fun renderizarModo(modo: Int) {
            renderMode(modoActual, modoMenu, etEmail, etPassword, etConfirmacion, modoCrear, etCodigo, btnVerificarCorreo, btnReenviarCodigo, btnRecuperar, modoLogin, btnVolver, txtEstado, btnIngresar, btnCrear, modo)
        }

        // The verification view and its buttons work through the code flow
        // (EmailVerificationRepository); notificarEnvio requests a code as the view opens.
        fun mostrarVerificacionCorreoLocal(usuario: FirebaseUser, notificarEnvio: Boolean) {
            mostrarVerificacionCorreoLocal(
                etEmail, etPassword, etConfirmacion, btnCrear, btnIngresar, btnRecuperar, btnVolver,
                etCodigo, btnVerificarCorreo, btnReenviarCodigo, txtEstado, usuario, notificarEnvio
            )
        }

        // Sends the verification email. The pantallaIdentidadVisible check stops a late completion
        // from changing views after another screen has replaced this one.
        fun enviarVerificacionCorreo(usuario: FirebaseUser) {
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

        // Two-step button: outside login mode, the first tap only switches to it; the next tap
        // submits.
        btnIngresar.setOnClickListener {
            if (modoActual.element != modoLogin) {
                renderizarModo(modoLogin)
                return@setOnClickListener
            }

            val email = emailIngresado()
            val password = passwordIngresada()

            // The email must match the platform email pattern and the password must be non-empty
            // before any request goes out.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.isEmpty()) {
                txtEstado.text = "Ingresá un email válido y tu contraseña."
                return@setOnClickListener
            }

            // Both action buttons stay disabled until the request completes, and every result
            // re-enables them.
            btnIngresar.isEnabled = false
            btnCrear.isEnabled = false
            txtEstado.text = "Verificando cuenta…"

            firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener { tarea ->
                    btnIngresar.isEnabled = true
                    btnCrear.isEnabled = true

                    if (tarea.isSuccessful) {
                        val usuario = firebaseAuth.currentUser
                        // A sign-in with an unverified email goes to the code screen without
                        // requesting a new code. A verified user, or a null one, goes through
                        // continuarDespuesDeIdentidad, which returns a null user to this screen.
                        if (usuario != null && !usuario.isEmailVerified) {
                            mostrarVerificacionCorreoLocal(usuario, notificarEnvio = false)
                        } else {
                            txtEstado.text = "Bienvenido/a $email. Abriendo tu cuenta…"
                            continuarDespuesDeIdentidad()
                        }
                    } else {
                        // Errors are mapped by the exact English exception message; any other
                        // text, including a localized one, gets the generic message.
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

        // Same two-step pattern as sign-in, applied to create mode.
        btnCrear.setOnClickListener {
            if (modoActual.element != modoCrear) {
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
            // The local checks run in order: email format, length of at least 6, then equality
            // with the confirmation. The first one that fails is the one shown.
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

                    // After a successful create, a null currentUser stops the flow here with a
                    // message instead of opening verification.
                    val usuario = firebaseAuth.currentUser
                    if (usuario == null) {
                        txtEstado.text = "Cuenta creada, pero no se pudo iniciar la sesión."
                        return@addOnCompleteListener
                    }

                    txtEstado.text = "Cuenta creada. Enviando código de verificación…"
                    // A new account goes straight to the code screen, which requests a code at
                    // once.
                    mostrarVerificacionCorreoLocal(usuario, notificarEnvio = true)
                }
        }

        // Recovery reads only the email field and does not change the mode.
        btnRecuperar.setOnClickListener {
            val email = emailIngresado()

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                txtEstado.text = "Ingresá un email válido y tocá RECUPERAR."
                return@setOnClickListener
            }

            txtEstado.text = "Enviando correo de recuperación…"

            firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener { tarea ->
                txtEstado.text = when {
                    // Success shows the same conditional wording whether or not an account exists
                    // for that email.
                    tarea.isSuccessful -> "Si existe una cuenta para $email, recibirás un correo con instrucciones."
                    tarea.exception?.message == "The email address is badly formatted." -> "Revisá el formato del email."
                    else -> "No se pudo enviar la recuperación. Intentá nuevamente."
                }
            }
        }

        btnVolver.setOnClickListener {
            renderizarModo(modoMenu)
        }

        // Every visit to this screen starts from the menu.
        renderizarModo(modoMenu)

        // Una cuenta ya abierta pero sin correo confirmado vuelve directo a la verificación.
        firebaseAuth.currentUser
            ?.takeIf { !it.isEmailVerified }
            ?.let { mostrarVerificacionCorreoLocal(it, true) }
    }

    override fun onResume() {
        super.onResume()
        // Set before any early return, so a notification resume later in this method, or from
        // another path, sees the foreground state.
        activityResumed = true
        // While the identity or entitlement screen is up, onResume does nothing more.
        if (pantallaIdentidadVisible || pantallaEntitlementVisible) return
        // If a permission is revoked while the shell is showing, the wizard starts again instead.
        // Example: withdrawing the overlay permission in system settings makes
        // configuracionInicialLista false.
        if (!wizardActivo && pantallaPrincipalVisible && !configuracionInicialLista()) {
            iniciarWizardDePermisos()
            return
        }
        // Coming back from a settings page the wizard opened: the flag is cleared and the current
        // step is checked once.
        if (wizardActivo && esperandoRegresoDeAjustes) {
            esperandoRegresoDeAjustes = false
            validarPasoActualDelWizard()
        }
        // Repaints the system button when the shell is up, then handles any pending notification
        // resume.
        sincronizarBotonSistema?.invoke()
        procesarReanudacionDesdeNotificacion()
    }

    override fun onPause() {
        // Cleared before super, so a resume attempt during pausing is refused.
        activityResumed = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // setIntent makes later reads of intent, including the extra removal in
        // procesarReanudacionDesdeNotificacion, use this new intent.
        setIntent(intent)
        if (
            intent.getBooleanExtra(
                "date.choferpro.nextlab.lab.extra.RESUME_FROM_NOTIFICATION",
                false
            )
        ) {
            // A new notification intent re-arms the one-shot resume even if an earlier one was
            // already consumed.
            resumeFromNotificationPending = true
            resumeFromNotificationConsumed = false
            procesarReanudacionDesdeNotificacion()
        }
    }

    private fun procesarReanudacionDesdeNotificacion() {
        // Runs only in the foreground, on the main shell, with a pending and unconsumed request.
        // onResume, onNewIntent and mostrarPantallaPrincipal all call this, and whichever call
        // first meets all four conditions does the work.
        if (
            !activityResumed ||
            !pantallaPrincipalVisible ||
            !resumeFromNotificationPending ||
            resumeFromNotificationConsumed
        ) {
            return
        }

        // The flags flip and the extra is removed before anything else, so a later call from
        // onResume or the shell setup returns at the guard.
        resumeFromNotificationConsumed = true
        resumeFromNotificationPending = false
        intent.removeExtra(
            "date.choferpro.nextlab.lab.extra.RESUME_FROM_NOTIFICATION"
        )

        val sistemaActivo = sistemaChoferProEstaActivo()
        val ultimaSesionTerminada =
            preferencias().getBoolean("mediaProjection_last_session_ended", false)

        // When the policy says no consent is needed, only the capture-stopped notification is
        // cleared.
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

        // Otherwise the operation tab is selected and the chain starts at
        // solicitarPermisosYArrancar, which skips the notification permission step.
        val bottomNavigation: BottomNavigationView? = findViewById(R.id.bottomNavigation)
        bottomNavigation?.selectedItemId = R.id.nav_operation
        solicitarPermisosYArrancar()
    }

    private fun mostrarVerificacionCorreoLocal(etEmail: EditText, etPassword: EditText, etPasswordConfirm: EditText, btnCreate: Button, btnLogin: Button, btnReset: Button, btnBack: Button, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, txtEstado: TextView, initialUser: FirebaseUser, solicitarCodigoInicial: Boolean) {
        // Hides every credential control and shows the code field with its two buttons. A sign-out
        // button is shown in place of the back button, so the user can still leave this state.
        etEmail.visibility = View.GONE
        etPassword.visibility = View.GONE
        etPasswordConfirm.visibility = View.GONE
        btnCreate.visibility = View.GONE
        btnLogin.visibility = View.GONE
        btnReset.visibility = View.GONE
        btnBack.visibility = View.GONE
        findViewById<Button>(R.id.btnIdentityContinuar).visibility = View.GONE
        findViewById<Button>(R.id.btnIdentityCerrarSesion).apply {
            visibility = View.VISIBLE
            setOnClickListener { cerrarSesionYMostrarIdentidad() }
        }
        etEmailVerificationCode.visibility = View.VISIBLE
        btnVerifyEmail.visibility = View.VISIBLE
        btnResendVerificationCode.visibility = View.VISIBLE
        txtEstado.text = "Te enviamos un código a ${initialUser.email}. Ingresalo para validar el correo."
        // Listeners are assigned again on each call, so calling this again replaces them rather
        // than stacking them.
        btnVerifyEmail.setOnClickListener {
            val code = etEmailVerificationCode.text.toString().trim()
            // The code must be exactly six digits after trimming: " 123456 " passes, while "12345"
            // and "12a456" fail without a request.
            if (!Regex("\\d{6}").matches(code)) {
                txtEstado.text = "Ingresá el código de seis dígitos."
                return@setOnClickListener
            }
            btnVerifyEmail.isEnabled = false
            txtEstado.text = "Validando código…"
            // Repository callbacks are moved to the UI thread before views change.
            emailVerificationRepository.confirmar(code) { outcome -> runOnUiThread {
                if (outcome is EmailVerificationOutcome.Verified) {
                    // A Verified outcome is double-checked by reloading the user and reading
                    // isEmailVerified, and the app continues only if that flag agrees. The button
                    // is re-enabled only when the reload completes.
                    initialUser.reload().addOnCompleteListener { _ ->
                        btnVerifyEmail.isEnabled = true
                        val currentUser = firebaseAuth.currentUser
                        if (currentUser?.isEmailVerified == true) continuarDespuesDeIdentidad()
                        else txtEstado.text = "El correo todavía no figura validado. Intentá nuevamente."
                    }
                } else {
                    // Any outcome other than Verified shows the same invalid-or-expired message.
                    btnVerifyEmail.isEnabled = true
                    txtEstado.text = "El código no es válido o expiró."
                }
            } }
        }
        // Requests a new verification code and reports the outcome on the UI thread.
        fun solicitar() {
            // The resend button stays disabled until the outcome arrives, so only one request runs
            // at a time.
            btnResendVerificationCode.isEnabled = false
            txtEstado.text = "Enviando código de verificación…"
            emailVerificationRepository.solicitar { outcome -> runOnUiThread {
                btnResendVerificationCode.isEnabled = true
                txtEstado.text = when (outcome) {
                    is EmailVerificationOutcome.CodeSent -> "Código enviado. Revisá tu correo e ingresalo aquí."
                    EmailVerificationOutcome.Verified -> "Correo verificado."
                    is EmailVerificationOutcome.Rejected -> "No se pudo enviar el código. Esperá un minuto e intentá nuevamente."
                    is EmailVerificationOutcome.TechnicalFailure -> "No se pudo verificar el servicio de correo. Intentá nuevamente."
                }
            } }
        }
        btnResendVerificationCode.setOnClickListener { solicitar() }
        // A code is requested on entry only when the caller asks for it; otherwise the user must
        // tap resend.
        if (solicitarCodigoInicial) solicitar()
    }

    private fun mostrarSesion(txtEstado: TextView, btnCreate: Button, btnLogin: Button, btnReset: Button, btnBack: Button, etEmail: EditText, etPassword: EditText, etPasswordConfirm: EditText, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, user: FirebaseUser) {
        // Only the first eight characters of the uid are shown.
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
        // Continue reloads the user, then either moves on to the license check or returns to the
        // code screen with a fresh code request.
        btnContinuar.setOnClickListener {
            user.reload().addOnCompleteListener {
                val usuarioActual = firebaseAuth.currentUser
                if (usuarioActual?.isEmailVerified == true) continuarDespuesDeIdentidad()
                else mostrarVerificacionCorreoLocal(etEmail, etPassword, etPasswordConfirm, btnCreate, btnLogin, btnReset, btnBack, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, txtEstado, user, true)
            }
        }
        btnCerrarSesion.setOnClickListener { cerrarSesionYMostrarIdentidad() }
        // An unverified user goes straight to the code screen, and a code is requested.
        if (!user.isEmailVerified) mostrarVerificacionCorreoLocal(etEmail, etPassword, etPasswordConfirm, btnCreate, btnLogin, btnReset, btnBack, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, txtEstado, user, true)
    }

    private fun ingresarClick(mode: Ref.IntRef, modoMenu: Int, modoLogin: Int, txtEstado: TextView, etEmail: EditText, etPassword: EditText, etPasswordConfirm: EditText, modoCrear: Int, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, btnReset: Button, btnBack: Button, btnLogin: Button, btnCreate: Button, it: View) {
        // From the menu, a click only switches to login mode.
        if (mode.element == modoMenu) {
            renderMode(mode, modoMenu, etEmail, etPassword, etPasswordConfirm, modoCrear, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, btnReset, modoLogin, btnBack, txtEstado, btnLogin, btnCreate, modoLogin)
            return
        }
        // Only blank input is refused here; the email format is not checked before the request.
        if (emailIngresado(etEmail).isBlank() || passwordIngresada(etPassword).isBlank()) {
            txtEstado.text = "Ingresá email y contraseña."
            return
        }
        txtEstado.text = "Iniciando sesión…"
        // Success with a current user shows the session panel; any failure, or success without a
        // current user, shows one generic message.
        firebaseAuth.signInWithEmailAndPassword(emailIngresado(etEmail), passwordIngresada(etPassword)).addOnCompleteListener { tarea ->
            val user = firebaseAuth.currentUser
            if (tarea.isSuccessful && user != null) {
                mostrarSesion(txtEstado, btnCreate, btnLogin, btnReset, btnBack, etEmail, etPassword, etPasswordConfirm, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, user)
            } else {
                txtEstado.text = "No se pudo iniciar sesión. Revisá email y contraseña."
            }
        }
    }

    private fun crearCuentaClick(mode: Ref.IntRef, modoMenu: Int, modoCrear: Int, txtEstado: TextView, etPasswordConfirm: EditText, etEmail: EditText, etPassword: EditText, etEmailVerificationCode: EditText, btnVerifyEmail: Button, btnResendVerificationCode: Button, btnReset: Button, modoLogin: Int, btnBack: Button, btnLogin: Button, btnCreate: Button, it: View) {
        if (mode.element == modoMenu) {
            renderMode(mode, modoMenu, etEmail, etPassword, etPasswordConfirm, modoCrear, etEmailVerificationCode, btnVerifyEmail, btnResendVerificationCode, btnReset, modoLogin, btnBack, txtEstado, btnLogin, btnCreate, modoCrear)
            return
        }
        if (emailIngresado(etEmail).isBlank() || passwordIngresada(etPassword).isBlank()) {
            txtEstado.text = "Ingresá email y contraseña."
            return
        }
        // The confirmation must equal the password exactly; no length check runs here.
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
                // The reported code falls back from the FirebaseAuthException errorCode, to the
                // exception's simple class name, to UNKNOWN when there is no exception; the same
                // code is logged, stored in the black box, and shown to the user.
                val authCode = (exception as? FirebaseAuthException)?.errorCode ?: exception?.javaClass?.simpleName ?: "UNKNOWN"
                Log.e("CHOFERPRO_AUTH", "CREATE_ACCOUNT_FAIL code=$authCode", exception)
                CajaNegraDiagnostica.registrar(this, "AUTH_CREATE_FAIL code=$authCode")
                txtEstado.text = "No se pudo crear la cuenta. Error: $authCode"
            }
        }
    }

    private fun recuperarContrasenaClick(txtEstado: TextView, etEmail: EditText) {
        // Only a blank email is refused before the reset request.
        if (emailIngresado(etEmail).isBlank()) {
            txtEstado.text = "Ingresá tu email para recuperar la contraseña."
            return
        }

        firebaseAuth.sendPasswordResetEmail(emailIngresado(etEmail))
            .addOnCompleteListener { tarea ->
                txtEstado.text = if (tarea.isSuccessful) {
                    "Enviamos un email para restablecer la contraseña."
                } else {
                    "No se pudo enviar el email de recuperación. Intentá nuevamente."
                }
            }
    }

    private fun limpiarYRenderizarModo(etPassword: EditText, etConfirmacion: EditText, modeMenu: Int, mode: Ref.IntRef, etEmail: EditText, modeCreate: Int, etCodigo: EditText, btnVerificarCorreo: Button, btnReenviarCodigo: Button, btnRecuperar: Button, modeLogin: Int, btnVolver: Button, txtEstado: TextView, btnIngresar: Button, btnCrear: Button, it: View) {
        // Both password fields are cleared before returning to the menu, so no typed password
        // remains on screen.
        etPassword.text.clear()
        etConfirmacion.text.clear()
        renderMode(mode, modeMenu, etEmail, etPassword, etConfirmacion, modeCreate, etCodigo, btnVerificarCorreo, btnReenviarCodigo, btnRecuperar, modeLogin, btnVolver, txtEstado, btnIngresar, btnCrear, modeMenu)
    }

    /**
     * Flags, wizard state, field values and the grace store's records all come from this one
     * private preferences file.
     */
    private fun preferencias(): SharedPreferences = getSharedPreferences("ChoferProPrefs", MODE_PRIVATE)

    private fun configurarAutosaveCampo(
        campo: EditText,
        key: String,
        valorValido: (String) -> Boolean,
    ) {
        // The last valid value is seeded from storage only when it passes the field's check, so an
        // invalid stored value is never used for a restore.
        preferencias().getString(key, null)?.takeIf(valorValido)?.let { autosaveLastValid[key] = it }

        campo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Changes the code makes while restoring are not counted as user edits.
                if (key !in autosaveRestoring) autosaveDirty.add(key)
            }

            override fun afterTextChanged(s: Editable?) {
                // A restore in progress never schedules a save.
                if (key in autosaveRestoring) return
                // Each change cancels the save scheduled before it, so only the last edit within
                // 500 ms is written.
                autosavePending.remove(key)?.let(autosaveHandler::removeCallbacks)
                // Invalid text leaves nothing scheduled; the stored value and the last valid value
                // stay unchanged until focus is lost.
                if (!valorValido(s?.toString().orEmpty())) return
                // Guarda con retardo para no escribir en cada tecla
                val guardar = Runnable {
                    // The runnable reads the field again when it fires, and writes only if the key
                    // is still dirty and the text is still valid. Example: typing 1, 2, 0 quickly
                    // results in one save of "120", 500 ms after the last key.
                    val actual = campo.text.toString()
                    if (key in autosaveDirty && valorValido(actual)) {
                        preferencias().edit().putString(key, actual).apply()
                        autosaveLastValid[key] = actual
                        autosaveDirty.remove(key)
                    }
                    // In every case the key's pending entry is removed, so later cancellation does
                    // not target a runnable that has already run.
                    autosavePending.remove(key)
                }
                autosavePending[key] = guardar
                autosaveHandler.postDelayed(guardar, 500)
            }
        })

        // Losing focus saves at once instead of waiting for the delay.
        campo.setOnFocusChangeListener { _, tieneFoco ->
            if (tieneFoco) return@setOnFocusChangeListener
            autosavePending.remove(key)?.let(autosaveHandler::removeCallbacks)
            val actual = campo.text.toString()
            // A valid value is saved immediately; an invalid one is replaced by the last valid
            // value, or left as typed when no valid value has been seen for this key.
            if (valorValido(actual)) {
                preferencias().edit().putString(key, actual).apply()
                autosaveLastValid[key] = actual
                autosaveDirty.remove(key)
            } else {
                // Al perder el foco con un valor inválido se restaura el último válido
                autosaveLastValid[key]?.let { ultimoValido ->
                    autosaveRestoring.add(key)
                    // The restoring mark set just above makes the watcher skip dirty marking and
                    // scheduling for this setText; the cursor then moves to the end.
                    campo.setText(ultimoValido)
                    campo.setSelection(ultimoValido.length)
                    autosaveRestoring.remove(key)
                    autosaveDirty.remove(key)
                }
            }
        }
    }

    /**
     * Drops every scheduled save without running it; onDestroy calls this, so no delayed save runs
     * after the activity is destroyed.
     */
    private fun cancelarAutosavesPendientes() {
        autosavePending.values.forEach(autosaveHandler::removeCallbacks)
        autosavePending.clear()
    }

    override fun onDestroy() {
        cancelarAutosavesPendientes()
        super.onDestroy()
    }

    private fun marcarConfiguracionInicialCompletada() {
        preferencias().edit().putBoolean("configuracionInicialCompletada", true).apply()
    }

    private fun configuracionInicialFueCompletada(): Boolean {
        return preferencias().getBoolean("configuracionInicialCompletada", false)
    }

    /**
     * Confirmed when the stored disclosure version is at least 1;
     * marcarPrivacidadInicialConfirmada writes exactly 1.
     */
    private fun privacidadInicialConfirmada(): Boolean =
        preferencias().getInt("privacyDisclosureVersion", 0) >= 1

    private fun marcarPrivacidadInicialConfirmada() {
        preferencias().edit().putInt("privacyDisclosureVersion", 1).apply()
    }

    private fun bateriaAdvertenciaFueAceptada(): Boolean {
        return preferencias().getBoolean("bateriaAdvertenciaAceptada", false)
    }

    private fun marcarBateriaAdvertenciaAceptada() {
        preferencias().edit().putBoolean("bateriaAdvertenciaAceptada", true).apply()
    }

    /**
     * Overlay permission is the only permanent permission this check covers.
     */
    private fun permisosPermanentesConcedidos(): Boolean {
        return tienePermisoDeSuperposicion()
    }

    /**
     * Setup counts as ready with overlay permission plus either unrestricted battery or an
     * accepted battery warning; privacy confirmation is not part of this check. Example: overlay
     * granted, battery optimized, warning accepted gives true.
     */
    private fun configuracionInicialLista(): Boolean {
        return permisosPermanentesConcedidos() && (bateriaSinRestricciones() || bateriaAdvertenciaFueAceptada())
    }

    private fun bateriaSinRestricciones(): Boolean {
        // The battery state is read live from the power manager on every call, never from
        // preferences.
        val administrador = getSystemService(POWER_SERVICE) as PowerManager
        return administrador.isIgnoringBatteryOptimizations(packageName)
    }

    private fun tienePermisoDeSuperposicion(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    private fun iniciarWizardDePermisos() {
        wizardActivo = true
        // A first run starts at the welcome step; once setup has been completed, the wizard jumps
        // straight to the first pending step.
        pasoWizard = if (configuracionInicialFueCompletada()) primerPasoPendiente() else PasoWizard.BIENVENIDA
        mostrarPasoDelWizard()
    }

    /**
     * Steps are checked in a fixed order: privacy, overlay, battery, then ready. Example: with
     * privacy confirmed and overlay missing, the result is SUPERPOSICION even if the battery is
     * also restricted.
     */
    private fun primerPasoPendiente(): PasoWizard = when {
        !privacidadInicialConfirmada() -> PasoWizard.PRIVACIDAD
        !tienePermisoDeSuperposicion() -> PasoWizard.SUPERPOSICION
        !bateriaSinRestricciones() && !bateriaAdvertenciaFueAceptada() -> PasoWizard.BATERIA
        else -> PasoWizard.LISTO
    }

    private fun mostrarPasoDelWizard(mensajeEstado: String? = null) {
        // Leaving the shell clears its flag and the button callback before the layout is replaced.
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        setContentView(R.layout.activity_permissions_wizard)

        val txtPaso = findViewById<TextView>(R.id.txtWizardPaso)
        val txtTitulo = findViewById<TextView>(R.id.txtWizardTitulo)
        val txtDescripcion = findViewById<TextView>(R.id.txtWizardDescripcion)
        val txtEstado = findViewById<TextView>(R.id.txtWizardEstado)
        val btnPrincipal = findViewById<Button>(R.id.btnWizardPrincipal)
        val btnSecundario = findViewById<Button>(R.id.btnWizardSecundario)
        val btnContinuar = findViewById<Button>(R.id.btnWizardContinuar)
        val cbPrivacidad = findViewById<CheckBox>(R.id.cbWizardPrivacidad)

        // Shared controls are reset to hidden defaults; each step then shows only what it uses,
        // and the privacy checkbox always starts unchecked.
        txtEstado.visibility = View.VISIBLE
        btnSecundario.visibility = View.GONE
        btnContinuar.visibility = View.GONE
        cbPrivacidad.visibility = View.GONE
        cbPrivacidad.isChecked = false

        when (pasoWizard) {
            PasoWizard.BIENVENIDA -> {
                txtPaso.text = "CONFIGURACIÓN INICIAL"
                txtTitulo.text = "Preparemos ChoferPro"
                txtDescripcion.text = "Solo vamos a activar los accesos necesarios para detectar ofertas y mostrarte la recomendación."
                txtEstado.text = "Después, al iniciar el sistema, Android pedirá autorización temporal para capturar la pantalla."
                btnPrincipal.text = "COMENZAR CONFIGURACIÓN"
                // Welcome always leads to the first pending step, which is LISTO when everything
                // is already granted.
                btnPrincipal.setOnClickListener {
                    pasoWizard = primerPasoPendiente()
                    mostrarPasoDelWizard()
                }
            }

            PasoWizard.PRIVACIDAD -> {
                txtPaso.text = "PASO 1 DE 3"
                txtTitulo.text = "Antes de empezar: datos y accesos"
                txtDescripcion.text = "Chofer Pro observa la pantalla durante una sesión para leer ofertas y calcular sus métricas. Puede intervenir información visible en DiDi, Uber o Waze, como importes, tiempos, distancias, origen y destino. La telemetría operativa vincula la sesión y sus resultados con tu cuenta para sincronizar y diagnosticar el servicio."
                txtEstado.text = "Las imágenes completas de auditoría están desactivadas por defecto en la versión de calle. Este paso no autoriza la captura de pantalla: Android volverá a pedirla al iniciar cada sesión. La política pública y el flujo de eliminación de cuenta deben estar publicados antes de enviar la app a Google Play."
                cbPrivacidad.visibility = View.VISIBLE
                btnPrincipal.text = "ACEPTO Y CONTINUAR"
                // The checkbox must be ticked; only then is version 1 stored and the next pending
                // step shown.
                btnPrincipal.setOnClickListener {
                    if (!cbPrivacidad.isChecked) {
                        txtEstado.text = "Marcá la confirmación para continuar. Esto no reemplaza los permisos ni el diálogo de captura de Android."
                        return@setOnClickListener
                    }
                    marcarPrivacidadInicialConfirmada()
                    pasoWizard = primerPasoPendiente()
                    mostrarPasoDelWizard()
                }
                btnSecundario.visibility = View.VISIBLE
                btnSecundario.text = "LEER RESUMEN DE DATOS"
                btnSecundario.setOnClickListener {
                    AlertDialog.Builder(this)
                        .setTitle("Resumen de datos")
                        .setMessage(
                            "Cuenta: email, identificador y estado de acceso.\n\n" +
                                "Operación: datos estructurados de ofertas, plataforma, tiempos, distancias, origen y destino; eventos del pipeline y latencias.\n\n" +
                                "Dispositivo: información técnica necesaria para diagnosticar rendimiento.\n\n" +
                                "Imágenes: no se persisten en la versión de calle por defecto.\n\n" +
                                "Este resumen no reemplaza la política de privacidad pública ni el flujo de eliminación de cuenta requeridos para Play."
                        )
                        .setPositiveButton("ENTENDIDO", null)
                        .show()
                }
            }

            PasoWizard.SUPERPOSICION -> {
                txtPaso.text = "PASO 2 DE 3"
                txtTitulo.text = "Mostrar sobre otras apps"
                txtDescripcion.text = "ChoferPro necesita este acceso para mostrar la burbuja de recomendación encima de DiDi."
                // When given, mensajeEstado replaces the default status text;
                // validarPasoActualDelWizard passes one after a failed check.
                txtEstado.text = mensajeEstado ?: "Abrí la configuración de Android y permití que ChoferPro se muestre sobre otras apps."
                btnPrincipal.text = "ABRIR CONFIGURACIÓN"
                btnSecundario.visibility = View.VISIBLE
                btnSecundario.text = "VOLVER A COMPROBAR"
                // Opening settings sets the return flag, so the next onResume checks this step
                // again.
                btnPrincipal.setOnClickListener { solicitarPermisoDeSuperposicion() }
                btnSecundario.setOnClickListener {
                    validarPasoActualDelWizard()
                }
            }

            PasoWizard.BATERIA -> {
                txtPaso.text = "PASO 3 DE 3"
                txtTitulo.text = "Mantener ChoferPro funcionando"
                txtDescripcion.text = "Para analizar ofertas mientras usás DiDi, permití que ChoferPro funcione sin restricciones de batería. Android puede detener la aplicación si está optimizada."
                txtEstado.text = mensajeEstado ?: "ChoferPro puede detenerse en segundo plano si Android restringe la batería. Podés continuar y ajustar esta opción más adelante."
                btnPrincipal.text = "ABRIR CONFIGURACIÓN DE BATERÍA"
                btnSecundario.visibility = View.VISIBLE
                btnSecundario.text = "VOLVER A COMPROBAR"
                btnPrincipal.setOnClickListener { solicitarExclusionDeOptimizacionDeBateria() }
                btnSecundario.setOnClickListener { validarPasoActualDelWizard() }
                btnContinuar.visibility = View.VISIBLE
                btnContinuar.text = "CONTINUAR DE TODOS MODOS"
                // Continuing with optimized battery stores the acceptance, which on its own
                // satisfies the battery half of configuracionInicialLista.
                btnContinuar.setOnClickListener { continuarConBateriaOptimizada() }
            }

            PasoWizard.LISTO -> {
                txtPaso.text = "CONFIGURACIÓN COMPLETA"
                txtTitulo.text = "ChoferPro está listo"
                txtDescripcion.text = "La burbuja y la lectura visual de ofertas ya están habilitadas. Podés configurar tus valores y empezar a trabajar."
                txtEstado.text = "Al tocar INICIAR SISTEMA, Android te pedirá confirmar la captura de pantalla para esa sesión."
                btnPrincipal.text = "IR A PARÁMETROS"
                // The final step closes the wizard and opens the shell.
                btnPrincipal.setOnClickListener {
                    wizardActivo = false
                    mostrarPantallaPrincipal()
                }
            }
        }
    }

    private fun solicitarPermisoDeSuperposicion() {
        // The flag is set before leaving, so the return through onResume calls
        // validarPasoActualDelWizard.
        esperandoRegresoDeAjustes = true
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        startActivity(intent)
    }

    /**
     * Suppresses the lint warning for the direct battery-exemption request intent built below.
     */
    @SuppressLint("BatteryLife")
    private fun solicitarExclusionDeOptimizacionDeBateria() {
        esperandoRegresoDeAjustes = true
        val intentDirecto = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName")
        )
        startActivity(intentDirecto)
    }

    /**
     * Marks both the warning and setup as done, so later launches skip the wizard even while the
     * battery stays restricted.
     */
    private fun continuarConBateriaOptimizada() {
        marcarBateriaAdvertenciaAceptada()
        marcarConfiguracionInicialCompletada()
        pasoWizard = PasoWizard.LISTO
        mostrarPasoDelWizard()
    }

    private fun validarPasoActualDelWizard() {
        // Only the overlay and battery steps are checked again; on any other step this does
        // nothing.
        when (pasoWizard) {
            PasoWizard.SUPERPOSICION -> {
                // A granted overlay moves on to the next pending step; otherwise the same step is
                // redrawn with a retry message.
                if (tienePermisoDeSuperposicion()) {
                    pasoWizard = primerPasoPendiente()
                    mostrarPasoDelWizard()
                } else {
                    mostrarPasoDelWizard("Todavía falta permitir la burbuja sobre otras apps. Podés intentarlo nuevamente.")
                }
            }
            PasoWizard.BATERIA -> {
                // Unrestricted battery completes setup directly; a restricted one redraws the step
                // with a hint and keeps the continue option.
                if (bateriaSinRestricciones()) {
                    marcarConfiguracionInicialCompletada()
                    pasoWizard = PasoWizard.LISTO
                    mostrarPasoDelWizard()
                } else {
                    mostrarPasoDelWizard("La optimización de batería sigue activa. Podés abrir la configuración o continuar y ajustarla más adelante.")
                }
            }
            else -> Unit
        }
    }

    // Cada sección de ayuda es un acordeón: abrir una cierra todas las demás.
    private fun configurarAyudaExpandible() {
        // Each entry pairs a header view, its content view, and the title shown next to an arrow.
        val secciones = listOf(
            Triple(R.id.helpSectionAccountHeader, R.id.helpSectionAccountContent, "01 · CUENTA Y ACCESO"),
            Triple(R.id.helpSectionWizardHeader, R.id.helpSectionWizardContent, "02 · PRIMEROS PASOS Y PERMISOS"),
            Triple(R.id.helpSectionOperationHeader, R.id.helpSectionOperationContent, "03 · OPERACIÓN Y PARÁMETROS"),
            Triple(R.id.helpSectionOfferHeader, R.id.helpSectionOfferContent, "04 · LECTURA DE OFERTAS Y BURBUJA"),
            Triple(R.id.helpSectionZonesHeader, R.id.helpSectionZonesContent, "05 · BARRIOS, POSICIÓN Y PRESENTACIÓN"),
            Triple(R.id.helpSectionPromotionHeader, R.id.helpSectionPromotionContent, "06 · PROMOCIONES Y MODO GONG"),
            Triple(R.id.helpSectionHistoryHeader, R.id.helpSectionHistoryContent, "07 · HISTORIAL Y DETALLE"),
            Triple(R.id.helpSectionDiagnosticsHeader, R.id.helpSectionDiagnosticsContent, "08 · DIAGNÓSTICO Y TELEMETRÍA"),
            Triple(R.id.helpSectionPrivacyHeader, R.id.helpSectionPrivacyContent, "09 · PRIVACIDAD Y CONTROL DE DATOS"),
            Triple(R.id.helpSectionLimitsHeader, R.id.helpSectionLimitsContent, "10 · LÍMITES Y DECISIÓN FINAL")
        )
        for ((headerId, contentId, titulo) in secciones) {
            val header = findViewById<TextView>(headerId)
            val content = findViewById<TextView>(contentId)
            header.setOnClickListener {
                // The target state is read before everything is closed, so tapping an open section
                // closes every section and leaves them all closed.
                val abrir = content.visibility != View.VISIBLE
                for ((otroHeaderId, otroContentId, otroTitulo) in secciones) {
                    findViewById<TextView>(otroContentId).visibility = View.GONE
                    findViewById<TextView>(otroHeaderId).text = "$otroTitulo  ▸"
                }
                if (abrir) {
                    content.visibility = View.VISIBLE
                    header.text = "$titulo  ▾"
                }
            }
        }
    }

    private fun mostrarPantallaPrincipal() {
        pantallaPrincipalVisible = true
        cuentaVisible = false
        // The shell is inflated again on every call, so every lookup and listener below is rebuilt
        // from scratch.
        setContentView(R.layout.activity_shell)
        configurarAyudaExpandible()
        val operationContent = findViewById<View>(R.id.operationContent)
        val helpContent = findViewById<View>(R.id.helpContent)
        val promotionsContent = findViewById<View>(R.id.promotionsContent)
        val accountContent = findViewById<View>(R.id.accountContent)

        // Shows one section and hides the other three; cuentaVisible follows the account tab for
        // onBackPressed.
        fun mostrarSeccion(itemId: Int) {
            cuentaVisible = itemId == R.id.nav_account
            operationContent.visibility = if (itemId == R.id.nav_operation) View.VISIBLE else View.GONE
            helpContent.visibility = if (itemId == R.id.nav_help) View.VISIBLE else View.GONE
            promotionsContent.visibility = if (itemId == R.id.nav_promotions) View.VISIBLE else View.GONE
            accountContent.visibility = if (itemId == R.id.nav_account) View.VISIBLE else View.GONE
        }

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Only the four known items are accepted; returning false for any other item keeps the
        // current selection.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_operation, R.id.nav_help, R.id.nav_promotions, R.id.nav_account -> {
                    mostrarSeccion(item.itemId)
                    true
                }
                else -> false
            }
        }
        // Selecting operation in code fires the listener above, so the operation section is the
        // one shown on entry.
        bottomNavigation.selectedItemId = R.id.nav_operation
        val etTarifaMinima = findViewById<EditText>(R.id.etTarifaMinima)
        val etTarifaDeseada = findViewById<EditText>(R.id.etTarifaDeseada)
        val etHoraMinima = findViewById<EditText>(R.id.etHoraMinima)
        val etHoraDeseada = findViewById<EditText>(R.id.etHoraDeseada)
        val etMinutosTurbo = findViewById<EditText>(R.id.etMinutosTurbo)
        val etMinutosTurboHora = findViewById<EditText>(R.id.etMinutosTurboHora)
        val rgModoCalculo = findViewById<RadioGroup>(R.id.rgModoCalculo)
        val rgPlataforma = findViewById<RadioGroup>(R.id.rgPlataforma)
        val rbPlataformaDidi = findViewById<RadioButton>(R.id.rbPlataformaDidi)
        val rbPlataformaUber = findViewById<RadioButton>(R.id.rbPlataformaUber)
        val panelRendimientoCaptura = findViewById<View>(R.id.panelRendimientoCaptura)
        val rgRendimientoCaptura = findViewById<RadioGroup>(R.id.rgRendimientoCaptura)
        val rbModoKm = findViewById<RadioButton>(R.id.rbModoKm)
        val rbModoHora = findViewById<RadioButton>(R.id.rbModoHora)
        val txtAyudaModo = findViewById<TextView>(R.id.txtAyudaModoCalculo)
        val txtTituloReferencia = findViewById<TextView>(R.id.txtTituloReferencia)
        val contenedorValoresKm = findViewById<View>(R.id.contenedorValoresKm)
        val contenedorValoresHora = findViewById<View>(R.id.contenedorValoresHora)
        val btnCompartirDiagnostico = findViewById<Button>(R.id.btnCompartirDiagnostico)
        val btnCerrarSesion = findViewById<Button>(R.id.btnCerrarSesion)
        val rgDensidadBurbuja = findViewById<RadioGroup>(R.id.rgDensidadBurbuja)
        val rbBurbujaCompleta = findViewById<RadioButton>(R.id.rbBurbujaCompleta)
        val rbBurbujaCompacta = findViewById<RadioButton>(R.id.rbBurbujaCompacta)
        val rbBurbujaMinima = findViewById<RadioButton>(R.id.rbBurbujaMinima)
        val rgPosicionBurbuja = findViewById<RadioGroup>(R.id.rgPosicionBurbuja)
        val rbBurbujaIzquierda = findViewById<RadioButton>(R.id.rbBurbujaIzquierda)
        val rbBurbujaCentro = findViewById<RadioButton>(R.id.rbBurbujaCentro)
        val rbBurbujaDerecha = findViewById<RadioButton>(R.id.rbBurbujaDerecha)
        val cbBurbujaMostrarTurbo = findViewById<CheckBox>(R.id.cbBurbujaMostrarTurbo)
        val txtBarriosConfianzaResumen = findViewById<TextView>(R.id.txtBarriosConfianzaResumen)
        val btnSeleccionarBarrios = findViewById<Button>(R.id.btnSeleccionarBarrios)
        // Account and promotion views are filled in again on every shell build.
        renderizarCuenta()
        configurarPromociones()
        // While signed in, this tab's own sign-out button is hidden; the account tab offers
        // sign-out instead.
        if (::firebaseAuth.isInitialized && firebaseAuth.currentUser != null) {
            btnCerrarSesion.visibility = View.GONE
        }
        val btnSistema = findViewById<Button>(R.id.btnSistema)
        val txtEstadoSistema = findViewById<TextView>(R.id.txtEstadoSistema)
        val txtEstadoPunto = findViewById<TextView>(R.id.txtEstadoPunto)
        val txtEstadoDetalle = findViewById<TextView>(R.id.txtEstadoDetalle)
        val prefs = preferencias()
        panelRendimientoCaptura.visibility = View.VISIBLE

        // The capture performance profile is loaded and checked on screen; each change is saved
        // and recorded with the debug flag.
        var rendimientoSeleccionado = ChoferPerformanceProfile.load(this)
        rgRendimientoCaptura.check(
            if (rendimientoSeleccionado == ChoferPerformanceMode.EQUIPOS_MODESTOS) R.id.rbRendimientoModesto
            else R.id.rbRendimientoNormal
        )
        rgRendimientoCaptura.setOnCheckedChangeListener { _, checkedId ->
            rendimientoSeleccionado = if (checkedId == R.id.rbRendimientoModesto) ChoferPerformanceMode.EQUIPOS_MODESTOS
            else ChoferPerformanceMode.NORMAL
            ChoferPerformanceProfile.save(this, rendimientoSeleccionado)
            CajaNegraDiagnostica.registrar(
                this,
                "PERFORMANCE_PROFILE_SELECTED",
                "mode=" + rendimientoSeleccionado.name + " debug=" + BuildConfig.DEBUG
            )
        }

        // The platform and its restore flag live in Ref boxes, so the render helper and the group
        // listener share the same values.
        val plataformaSeleccionada = Ref.ObjectRef<DriverPlatform>()
        plataformaSeleccionada.element = DriverPlatformSelection.load(this)
        val restaurandoSelectorPlataforma = Ref.BooleanRef()
        renderizarSelectorPlataforma(restaurandoSelectorPlataforma, rbPlataformaDidi, plataformaSeleccionada, rbPlataformaUber)
        rgPlataforma.setOnCheckedChangeListener { group, checkedId ->
            alSeleccionarPlataforma(
                restaurandoSelectorPlataforma, plataformaSeleccionada, rbPlataformaDidi, rbPlataformaUber, group, checkedId
            )
        }

        // Stored values are set before the autosave watchers are attached, so filling the fields
        // neither marks them dirty nor schedules saves. Tariffs and turbo default to empty; the
        // hour fields default to 15000 and 20000.
        etTarifaMinima.setText(prefs.getString("tarifaMinima", ""))
        etTarifaDeseada.setText(prefs.getString("tarifaDeseada", ""))
        etHoraMinima.setText(prefs.getString("horaMinima", "15000"))
        etHoraDeseada.setText(prefs.getString("horaDeseada", "20000"))
        // Ambos campos de minutos turbo comparten la misma preferencia.
        etMinutosTurbo.setText(prefs.getString("minutosTurbo", ""))
        etMinutosTurboHora.setText(prefs.getString("minutosTurbo", ""))
        // Both minutosTurbo fields register under the same key, so they share its pending save,
        // dirty mark and last valid value.
        configurarAutosaveCampo(etTarifaMinima, "tarifaMinima", ConfigAutosavePolicy::esDoubleValido)
        configurarAutosaveCampo(etTarifaDeseada, "tarifaDeseada", ConfigAutosavePolicy::esDoubleValido)
        configurarAutosaveCampo(etHoraMinima, "horaMinima", ConfigAutosavePolicy::esDoubleValido)
        configurarAutosaveCampo(etHoraDeseada, "horaDeseada", ConfigAutosavePolicy::esDoubleValido)
        configurarAutosaveCampo(etMinutosTurbo, "minutosTurbo", ConfigAutosavePolicy::esIntValido)
        configurarAutosaveCampo(etMinutosTurboHora, "minutosTurbo", ConfigAutosavePolicy::esIntValido)
        // A view holds one focus listener, so these replace the ones configurarAutosaveCampo just
        // set on the two turbo fields; on focus loss the other turbo field is reloaded from the
        // stored value.
        etMinutosTurbo.setOnFocusChangeListener { view, hasFocus ->
            alCambiarFocoMinutosTurbo(etMinutosTurboHora, prefs, view, hasFocus)
        }
        etMinutosTurboHora.setOnFocusChangeListener { view, hasFocus ->
            alCambiarFocoMinutosTurboHora(etMinutosTurbo, prefs, view, hasFocus)
        }
        btnCompartirDiagnostico.setOnClickListener { compartirDiagnostico() }
        btnCerrarSesion.setOnClickListener { cerrarSesion() }

        // Any stored mode other than HORA, or none at all, means KM; the radios are set before the
        // listener is attached, so nothing is written.
        val modoHoraGuardado = prefs.getString("modoCalculo", "KM") == "HORA"
        rbModoHora.isChecked = modoHoraGuardado
        rbModoKm.isChecked = !modoHoraGuardado
        // The view updater is a lambda so that the mode listener can reuse it.
        val actualizarVistaModo: () -> Unit = {
            actualizarVistaModoCalculo(rbModoHora, contenedorValoresKm, contenedorValoresHora, txtAyudaModo, txtTituloReferencia)
        }
        actualizarVistaModo()
        rgModoCalculo.setOnCheckedChangeListener { group, checkedId ->
            alCambiarModoCalculo(prefs, rbModoHora, actualizarVistaModo, group, checkedId)
        }

        // Bubble options are checked from the stored config before their listeners are attached,
        // so showing them writes nothing.
        val bubblePrefs = BubblePresentationConfigStore.read(prefs)
        rbBurbujaCompleta.isChecked = bubblePrefs.density == BubbleDensity.FULL
        rbBurbujaCompacta.isChecked = bubblePrefs.density == BubbleDensity.COMPACT
        rbBurbujaMinima.isChecked = bubblePrefs.density == BubbleDensity.MINIMAL
        rbBurbujaIzquierda.isChecked = bubblePrefs.position == BubblePosition.LEFT
        rbBurbujaCentro.isChecked = bubblePrefs.position == BubblePosition.CENTER
        rbBurbujaDerecha.isChecked = bubblePrefs.position == BubblePosition.RIGHT
        cbBurbujaMostrarTurbo.isChecked = bubblePrefs.showTurbo
        rgDensidadBurbuja.setOnCheckedChangeListener { group, checkedId ->
            alCambiarDensidadBurbuja(prefs, group, checkedId)
        }
        rgPosicionBurbuja.setOnCheckedChangeListener { group, checkedId ->
            alCambiarPosicionBurbuja(prefs, group, checkedId)
        }
        cbBurbujaMostrarTurbo.setOnCheckedChangeListener { buttonView, isChecked ->
            alCambiarMostrarTurbo(prefs, buttonView, isChecked)
        }

        // The catalog snapshot is boxed, so the dialog and the summary read the same reference.
        val zoneCatalog = Ref.ObjectRef<DestinationZoneCatalogSnapshot>()
        zoneCatalog.element = DestinationZoneCatalogRepository.current(this)
        // The selected zone ids form a mutable set that the dialog's save replaces in place.
        val barriosConfianza = DestinationZonePreferenceStore.readIds(prefs).toMutableSet()
        val density = resources.displayMetrics.density
        btnSeleccionarBarrios.setOnClickListener {
            seleccionarBarriosConfianza(barriosConfianza, zoneCatalog, density, prefs, txtBarriosConfianzaResumen)
        }
        actualizarResumenBarriosConfianza(txtBarriosConfianzaResumen, barriosConfianza, zoneCatalog)

        val actualizarBotonSistema: () -> Unit = {
            actualizarEstadoSistemaUi(
                btnSistema, txtEstadoSistema, txtEstadoDetalle, txtEstadoPunto, rgPlataforma, rbPlataformaDidi, rbPlataformaUber
            )
        }
        // Exposed to onResume, so the button shows the current capture state after returning to
        // the app.
        sincronizarBotonSistema = actualizarBotonSistema
        actualizarBotonSistema()
        btnSistema.setOnClickListener { alternarSistemaChoferPro(btnSistema, actualizarBotonSistema) }
        // Handles a notification resume that arrived before the shell was showing.
        procesarReanudacionDesdeNotificacion()
    }

    private fun renderizarSelectorPlataforma(
                restaurandoSelectorPlataforma: Ref.BooleanRef,
                rbPlataformaDidi: RadioButton,
                plataformaSeleccionada: Ref.ObjectRef<DriverPlatform>,
                rbPlataformaUber: RadioButton
            ) {
                // The restore flag surrounds the checks made in code, so the group listener,
                // alSeleccionarPlataforma, ignores them and nothing is saved.
                restaurandoSelectorPlataforma.element = true
                rbPlataformaDidi.isChecked = plataformaSeleccionada.element == DriverPlatform.DIDI
                rbPlataformaUber.isChecked = plataformaSeleccionada.element == DriverPlatform.UBER
                restaurandoSelectorPlataforma.element = false
            }
    
    fun alSeleccionarPlataforma(restaurandoSelectorPlataforma: Ref.BooleanRef, plataformaSeleccionada: Ref.ObjectRef<DriverPlatform>, rbPlataformaDidi: RadioButton, rbPlataformaUber: RadioButton, group: RadioGroup, checkedId: Int) {
                if (restaurandoSelectorPlataforma.element) return
                // Any id other than rbPlataformaUber, including -1 for a cleared group, maps to
                // the other platform value.
                val solicitada = if (checkedId == R.id.rbPlataformaUber) {
                    DriverPlatform.UBER
                } else {
                    DriverPlatform.DIDI
                }
                // While capture is active the change is refused and the radios go back to the
                // stored platform; otherwise the choice is saved and logged.
                if (sistemaChoferProEstaActivo()) {
                    Toast.makeText(
                        this,
                        "Detené ChoferPro antes de cambiar de plataforma",
                        Toast.LENGTH_SHORT
                    ).show()
                    renderizarSelectorPlataforma(
                        restaurandoSelectorPlataforma,
                        rbPlataformaDidi,
                        plataformaSeleccionada,
                        rbPlataformaUber
                    )
                } else {
                    plataformaSeleccionada.element = solicitada
                    DriverPlatformSelection.save(this, solicitada)
                    CajaNegraDiagnostica.registrar(
                        this,
                        "B1_PLATFORM_SELECTED",
                        "platform=${solicitada.name}"
                    )
                }
            }
    
    fun alCambiarFocoMinutosTurbo(etMinutosTurboHora: EditText, prefs: SharedPreferences, view: View, hasFocus: Boolean) {
                // On focus loss the sibling turbo field is reloaded from the stored value, keeping
                // the two fields equal.
                if (!hasFocus) {
                    etMinutosTurboHora.setText(prefs.getString("minutosTurbo", ""))
                }
            }
    
    fun alCambiarFocoMinutosTurboHora(etMinutosTurbo: EditText, prefs: SharedPreferences, view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    etMinutosTurbo.setText(prefs.getString("minutosTurbo", ""))
                }
            }
    
    fun alPulsarCompartirDiagnostico() {
                compartirDiagnostico()
            }
    
    fun cerrarSesion() {
                cerrarSesionYMostrarIdentidad()
            }
    
    /**
     * Shows either the per-kilometre block or the per-hour block, with matching texts, based only
     * on the hour radio.
     */
    fun actualizarVistaModoCalculo(rbModoHora: RadioButton, contenedorValoresKm: View, contenedorValoresHora: View, txtAyudaModo: TextView, txtTituloReferencia: TextView) {
            val modoHoraSeleccionado = rbModoHora.isChecked
            contenedorValoresKm.visibility = if (modoHoraSeleccionado) View.GONE else View.VISIBLE
            contenedorValoresHora.visibility = if (modoHoraSeleccionado) View.VISIBLE else View.GONE
            txtAyudaModo.text = if (modoHoraSeleccionado) {
                "Chofer Pro decidirá las ofertas\nsegún la ganancia por hora."
            } else {
                "Chofer Pro decidirá las ofertas\nsegún la ganancia por kilómetro."
            }
            txtTituloReferencia.text = if (modoHoraSeleccionado) {
                "REFERENCIA (POR HORA)"
            } else {
                "REFERENCIA (POR KM)"
            }
        }
    
    fun alCambiarModoCalculo(prefs: SharedPreferences, rbModoHora: RadioButton, actualizarVistaModo: () -> Unit, group: RadioGroup, i: Int) {
                // The stored mode is taken from the hour radio, not from the listener's arguments.
                prefs.edit().putString("modoCalculo", if (rbModoHora.isChecked) "HORA" else "KM").apply()
                actualizarVistaModo()
            }
    
    fun alCambiarDensidadBurbuja(prefs: SharedPreferences, group: RadioGroup, checkedId: Int) {
                // Unknown ids fall back to FULL; the enum name is what gets stored.
                val density = when (checkedId) {
                    R.id.rbBurbujaCompacta -> BubbleDensity.COMPACT
                    R.id.rbBurbujaMinima -> BubbleDensity.MINIMAL
                    else -> BubbleDensity.FULL
                }
                prefs.edit().putString("burbujaDensidad", density.name).apply()
            }
    
    fun alCambiarPosicionBurbuja(prefs: SharedPreferences, group: RadioGroup, checkedId: Int) {
                // Unknown ids fall back to CENTER.
                val position = when (checkedId) {
                    R.id.rbBurbujaIzquierda -> BubblePosition.LEFT
                    R.id.rbBurbujaDerecha -> BubblePosition.RIGHT
                    else -> BubblePosition.CENTER
                }
                prefs.edit().putString("burbujaPosicion", position.name).apply()
                // While any promotion session is active, REAL or GONG, GongBubbleService.start is
                // called again after the new position is saved.
                if (promotionSessionStore.current()?.active == true) {
                    GongBubbleService.start(this)
                }
            }
    
    fun alCambiarMostrarTurbo(prefs: SharedPreferences, button: CompoundButton, checked: Boolean) {
                prefs.edit().putBoolean("burbujaMostrarTurbo", checked).apply()
            }
    
        /**
         * Converts dp to pixels by truncation: 46 dp at density 2.75 is 126.5, which gives 126.
         */
        private fun dp(density: Float, value: Int): Int =
            (value * density).toInt()
    
        private fun actualizarResumenBarriosConfianza(
            txtBarriosConfianzaResumen: TextView,
            barriosConfianza: Set<String>,
            zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot>
        ) {
            // Only active zones found in the catalog are counted and named, so stored ids the
            // catalog no longer lists are left out. Example: five matches give "5 seleccionado(s)
            // · A · B +3"; a non-empty selection with no matches gives a count of 0.
            txtBarriosConfianzaResumen.text = if (barriosConfianza.isEmpty()) {
                "Ningún barrio seleccionado"
            } else {
                val zonasSeleccionadas = zoneCatalog.element.zones
                    .filter { it.active && barriosConfianza.contains(it.id) }
                    .map { it.displayName }
                val muestra = zonasSeleccionadas.take(2).joinToString(" · ")
                val restantes = zonasSeleccionadas.size - minOf(zonasSeleccionadas.size, 2)
                "${zonasSeleccionadas.size} seleccionado(s)" +
                    if (restantes > 0) " · $muestra +$restantes" else " · $muestra"
            }
        }
    
        fun seleccionarBarriosConfianza(barriosConfianza: MutableSet<String>, zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot>, density: Float, prefs: SharedPreferences, txtBarriosConfianzaResumen: TextView) {
            // Edits go to a copy, so CANCELAR discards them; only GUARDAR copies the draft back.
            val barriosBorrador = barriosConfianza.toMutableSet()
            val contenido = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    dp(density, 18),
                    dp(density, 16),
                    dp(density, 18),
                    dp(density, 8)
                )
                setBackgroundResource(R.drawable.panel_parametros)
            }
    
            contenido.addView(TextView(this).apply {
                text = "Barrios de confianza"
                setTextColor(Color.WHITE)
                textSize = 20f
                setTypeface(null, Typeface.BOLD)
            })
            contenido.addView(TextView(this).apply {
                text = "Podés elegir uno o varios barrios o zonas."
                setTextColor(Color.LTGRAY)
                textSize = 12f
                setPadding(
                    0,
                    dp(density, 3),
                    0,
                    dp(density, 10)
                )
            })
    
            val buscador = EditText(this).apply {
                hint = "Buscar barrio o zona..."
                setHintTextColor(Color.LTGRAY)
                setTextColor(Color.WHITE)
                textSize = 14f
                isSingleLine = true
                setPadding(dp(density, 12), 0, dp(density, 12), 0)
                setBackgroundResource(R.drawable.panel_parametros)
            }
            contenido.addView(
                buscador,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(density, 46)
                )
            )
    
            // Only active regions are offered, and their list order matches spinner positions from
            // 1 onward.
            val regionesActivas = zoneCatalog.element.regions.filter { it.active }
            // ALL is the value meaning no region filter; renderizarBarrios matches it.
            var regionSeleccionada = "ALL"
            val selectorRegion = Spinner(this).apply {
                adapter = ArrayAdapter(
                    this@MainActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("Todas las zonas") + regionesActivas.map { it.displayName }
                )
                setPadding(
                    dp(density, 8),
                    0,
                    dp(density, 8),
                    0
                )
            }
            contenido.addView(
                selectorRegion,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(density, 44)
                ).apply {
                    topMargin = dp(density, 8)
                }
            )
    
            // A nullable box holding the catalog as it was when the dialog opened; the grid
            // renders from this box.
            val zoneCatalogActual = Ref.ObjectRef<DestinationZoneCatalogSnapshot?>().apply { element = zoneCatalog.element }
            // Two columns; the scroll view below limits the list's height to 360 dp.
            val grilla = GridLayout(this).apply {
                columnCount = 2
                useDefaultMargins = false
            }
            val scroll = ScrollView(this).apply {
                isFillViewport = true
                addView(grilla, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                ))
            }
            contenido.addView(
                scroll,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(density, 360)
                ).apply {
                    topMargin = dp(density, 10)
                }
            )
    
            fun renderizarBarrios(filtro: String) {
                // A new Ref is built from the current regionSeleccionada on every call, so each
                // render uses the latest region.
                renderizarBarrios(grilla, zoneCatalogActual, Ref.ObjectRef<String>().apply { element = regionSeleccionada }, this, barriosBorrador, density, filtro)
            }
    
            selectorRegion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 is "Todas las zonas"; the rest follow regionesActivas.
                    regionSeleccionada = regionesActivas.getOrNull(position - 1)?.id ?: "ALL"
                    renderizarBarrios(buscador.text.toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            buscador.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // Search re-renders after each text change, keeping the selected region.
                    renderizarBarrios(s?.toString().orEmpty())
                }
            })
            // The first render shows every active zone.
            renderizarBarrios("")
    
            val dialogo = AlertDialog.Builder(this)
                .setView(contenido)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("GUARDAR", null)
                .create()
    
            // The save handler is attached on show, replacing the default dismiss, and the window
            // background is made transparent so the panel's own background shows.
            dialogo.setOnShowListener {
                dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    guardarBarriosConfianzaDesdeBorrador(barriosConfianza, barriosBorrador, prefs, dialogo, txtBarriosConfianzaResumen, zoneCatalog, it)
                }
                dialogo.window?.setBackgroundDrawableResource(android.R.color.transparent)
            }
            dialogo.show()
        }
    

    /**
     * Rebuilds the trusted-zone grid for a search text and region. The zones dialog and its
     * search and region listeners all render through here.
     */
    internal fun renderizarBarrios(
        grilla: GridLayout,
        zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot?>,
        regionSeleccionada: Ref.ObjectRef<String>,
        activity: MainActivity,
        barriosBorrador: MutableSet<String>,
        density: Float,
        textoBusqueda: String,
    ) {
        // The grid is emptied first, so each render rebuilds every checkbox from the draft set.
        grilla.removeAllViews()
        // A zone is shown when it is active, when the search is blank or matches its name or any
        // alias ignoring case, and when the region is ALL or its own; a null catalog shows
        // nothing. Zones are ordered by region name, then by zone name.
        zoneCatalog.element?.zones.orEmpty()
            .filter { zona ->
                zona.active &&
                    (textoBusqueda.isBlank() ||
                        zona.displayName.contains(textoBusqueda, ignoreCase = true) ||
                        zona.aliases.any { it.contains(textoBusqueda, ignoreCase = true) }) &&
                    (regionSeleccionada.element == "ALL" || zona.regionId == regionSeleccionada.element)
            }
            .sortedWith(compareBy<DestinationZoneDefinition> { it.regionDisplayName }.thenBy { it.displayName })
            .forEachIndexed { index, zona ->
                grilla.addView(
                    CheckBox(activity).apply {
                        text = zona.displayName
                        setTextColor(Color.WHITE)
                        textSize = 13f
                        setTypeface(null, Typeface.BOLD)
                        gravity = Gravity.CENTER
                        buttonDrawable = null
                        background = activity.getDrawable(R.drawable.selector_mode)
                        setPadding(
                            dp(density, 8),
                            0,
                            dp(density, 8),
                            0
                        )
                        // The checked state is set before the listener is attached, so it does not
                        // touch the draft; later toggles add or remove the zone id.
                        isChecked = barriosBorrador.contains(zona.id)
                        setOnCheckedChangeListener { _, checked ->
                            if (checked) barriosBorrador.add(zona.id) else barriosBorrador.remove(zona.id)
                        }
                    },
                    GridLayout.LayoutParams(
                        GridLayout.spec(index / 2),
                        GridLayout.spec(index % 2, 1f)
                    ).apply {
                        // Zero width with column weight 1 splits each row into equal halves. Index
                        // 3 lands in row 1, column 1, and left-column cells get a 5 dp right
                        // margin.
                        width = 0
                        height = dp(density, 46)
                        setMargins(
                            0,
                            dp(density, 3),
                            if (index % 2 == 0) dp(density, 5) else 0,
                            dp(density, 3)
                        )
                    }
                )
            }
    }

    private fun guardarBarriosConfianzaDesdeBorrador(
        barriosConfianza: MutableSet<String>,
        barriosBorrador: MutableSet<String>,
        prefs: SharedPreferences,
        dialogo: AlertDialog,
        txtBarriosConfianzaResumen: TextView,
        zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot>,
        it: View,
    ) {
        // The set is cleared and refilled in place, so every holder of this same set, including
        // the next dialog, sees the saved selection.
        barriosConfianza.clear()
        barriosConfianza.addAll(barriosBorrador)
        DestinationZonePreferenceStore.saveIds(prefs, barriosConfianza)
        actualizarResumenBarriosConfianza(
            txtBarriosConfianzaResumen,
            barriosConfianza,
            zoneCatalog,
        )
        dialogo.dismiss()
    }

    private fun actualizarEstadoSistemaUi(
        btnSistema: Button,
        txtEstadoSistema: TextView,
        txtEstadoDetalle: TextView,
        txtEstadoPunto: TextView,
        rgPlataforma: RadioGroup,
        rbPlataformaDidi: RadioButton,
        rbPlataformaUber: RadioButton,
    ) {
        // Capture counts as active when the service runs with capture operative; otherwise the
        // stored ended flag tells interrupted from not started.
        val sistemaActivo = sistemaChoferProEstaActivo()
        val ultimaSesionTerminada = preferencias()
            .getBoolean("mediaProjection_last_session_ended", false)
        val estadoCaptura = MediaProjectionSessionPolicy.uiState(
            sistemaActivo,
            ultimaSesionTerminada,
        )
        // Each state sets a matching button label, title, detail line and dot color.
        btnSistema.text = when (estadoCaptura) {
            CaptureUiState.ACTIVA -> "DETENER"
            CaptureUiState.INTERRUMPIDA -> "REANUDAR"
            CaptureUiState.NO_INICIADA -> "INICIAR"
        }
        txtEstadoSistema.text = when (estadoCaptura) {
            CaptureUiState.ACTIVA -> "ChoferPro activo"
            CaptureUiState.INTERRUMPIDA -> "ChoferPro pausado"
            CaptureUiState.NO_INICIADA -> "ChoferPro detenido"
        }
        txtEstadoDetalle.text = when (estadoCaptura) {
            CaptureUiState.ACTIVA -> "Analizando ofertas en tiempo real"
            CaptureUiState.INTERRUMPIDA -> "La captura se interrumpió · tocá REANUDAR"
            CaptureUiState.NO_INICIADA -> "Listo para analizar ofertas"
        }
        txtEstadoSistema.setTextColor(Color.WHITE)
        txtEstadoPunto.setTextColor(
            Color.parseColor(
                when (estadoCaptura) {
                    CaptureUiState.ACTIVA -> "#00FF66"
                    CaptureUiState.INTERRUMPIDA -> "#FFD400"
                    CaptureUiState.NO_INICIADA -> "#EF3340"
                },
            ),
        )

        // Platform radios are locked only while capture is active; interrupted or stopped capture
        // allows a change.
        val plataformaBloqueadaPorCaptura =
            estadoCaptura == CaptureUiState.ACTIVA
        rgPlataforma.isEnabled = !plataformaBloqueadaPorCaptura
        rbPlataformaDidi.isEnabled = !plataformaBloqueadaPorCaptura
        rbPlataformaUber.isEnabled = !plataformaBloqueadaPorCaptura

        btnSistema.setTextColor(Color.parseColor("#FFFFFF"))
        // Clearing the tint lets the state drawable show its own colors.
        btnSistema.backgroundTintList = null
        btnSistema.setBackgroundResource(
            if (estadoCaptura == CaptureUiState.ACTIVA) {
                R.drawable.boton_detener
            } else {
                R.drawable.boton_iniciar
            },
        )
    }

    private fun alternarSistemaChoferPro(
        btnSistema: Button,
        actualizarBotonSistema: () -> Unit,
    ) {
        if (sistemaChoferProEstaActivo()) {
            // The manual stop is marked before the service stops, and the ended flag is cleared,
            // so the UI shows NO_INICIADA rather than INTERRUMPIDA.
            BurbujaService.marcarDetencionManual()
            preferencias()
                .edit()
                .putBoolean("mediaProjection_last_session_ended", false)
                .apply()
            BurbujaService.cancelarNotificacionCapturaDetenida(this)
            val intencion = Intent(this, BurbujaService::class.java)
            // stopService reports whether the service was running, and that choice picks the toast
            // text.
            val servicioEstabaCorriendo = stopService(intencion)
            val mensaje = if (servicioEstabaCorriendo) {
                "🛑 Sistema ChoferPro Detenido"
            } else {
                "El sistema ya estaba detenido"
            }
            Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show()

            // Repintamos el botón un cuarto de segundo después de detener el servicio.
            btnSistema.postDelayed({ ejecutarActualizacionBoton(actualizarBotonSistema) }, 250)
        } else {
            // Starting always goes through the notification permission step first.
            solicitarNotificacionesYArrancar()
        }
    }

    private fun ejecutarActualizacionBoton(actualizarBotonSistema: () -> Unit) {
        actualizarBotonSistema()
    }

    /**
     * En Android 13+ pide el permiso de notificaciones una sola vez antes de arrancar.
     */
    private fun solicitarNotificacionesYArrancar() {
        // The stored flag allows one prompt in total: once it has been requested, later starts go
        // straight on, even if the permission is still not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            val prefs = preferencias()
            if (prefs.getBoolean("notifications_permission_requested", false)) {
                solicitarPermisosYArrancar()
                return
            }
            prefs.edit().putBoolean("notifications_permission_requested", true).apply()
            // The chain continues in onRequestPermissionsResult, whatever the answer.
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_NOTIFICATIONS,
            )
            return
        }
        solicitarPermisosYArrancar()
    }

    override fun onBackPressed() {
        // On the account tab, back returns to the operation tab; anywhere else the default
        // behaviour runs.
        if (pantallaPrincipalVisible && cuentaVisible) {
            findViewById<BottomNavigationView?>(R.id.bottomNavigation)?.selectedItemId =
                R.id.nav_operation
            return
        }
        super.onBackPressed()
    }

    private fun cerrarSesionYMostrarIdentidad() {
        // Signing out also cancels the capture-stopped notification, before the account state is
        // discarded.
        firebaseAuth.signOut()
        BurbujaService.cancelarNotificacionCapturaDetenida(this)
        // Descarta el estado de cuenta recibido durante la sesión anterior.
        cuentaEntitlementState = null
        cuentaDeviceValidationResult = null
        cuentaDeviceValidationTechnicalFailure = false
        mostrarPantallaIdentidad()
    }

    private fun compartirDiagnostico() {
        val archivos = CajaNegraDiagnostica.obtenerLogsExistentes(this)
        // With no log files, only a toast is shown.
        if (archivos.isEmpty()) {
            Toast.makeText(
                this,
                "Todavía no hay registros de diagnóstico para compartir.",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // Each file becomes a content URI under the app's diagnostic FileProvider authority.
        val uris = archivos.map { archivo ->
            FileProvider.getUriForFile(
                this,
                "$packageName.diagnostico.provider",
                archivo,
            )
        }

        // One file uses ACTION_SEND with a single stream; more files use ACTION_SEND_MULTIPLE with
        // a list. All URIs also go into ClipData, so the read grant covers each one: with three
        // files, the first starts the clip and the other two are added.
        val compartir =
            Intent(
                if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE,
            ).apply {
                type = "text/plain"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("Diagnóstico ChoferPro", uris.first()).apply {
                    uris.drop(1).forEach { uri -> addItem(ClipData.Item(uri)) }
                }
                if (uris.size == 1) {
                    putExtra(Intent.EXTRA_STREAM, uris.first())
                } else {
                    putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM,
                        ArrayList(uris),
                    )
                }
            }
        startActivity(Intent.createChooser(compartir, "Compartir diagnóstico"))
    }

    private fun sistemaChoferProEstaActivo(): Boolean {
        // The service counts as running when a running service has BurbujaService's class name.
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val servicioEnEjecucion = activityManager
            .getRunningServices(Integer.MAX_VALUE)
            .any { it.service.className == BurbujaService::class.java.name }

        // Solo cuenta como activo si el servicio corre y además la captura está operativa.
        return servicioEnEjecucion && BurbujaService.capturaEstaOperativa()
    }

    private fun solicitarPermisosYArrancar() {
        // Sin los permisos permanentes, el chofer completa primero el asistente de configuración.
        if (!permisosPermanentesConcedidos()) {
            Toast.makeText(
                this,
                "Falta un permiso necesario. Completá la configuración para continuar.",
                Toast.LENGTH_LONG,
            ).show()
            iniciarWizardDePermisos()
            return
        }

        // ANDROID 8 y 9 necesitan este permiso adicional.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Without storage permission, the request goes out and this call stops;
            // onRequestPermissionsResult then asks for capture consent.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_AUDITORIA_LEGACY)
                return
            }
        }

        // Si ya tiene todo, mostramos el cuadro para capturar la pantalla
        solicitarAutorizacionDeCaptura()
    }

    private fun solicitarAutorizacionDeCaptura() {
        val mpManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Desde Android 14 se pide la captura de la pantalla principal completa.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mpManager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay(),
            )
        } else {
            mpManager.createScreenCaptureIntent()
        }
        // The answer arrives in onActivityResult under REQUEST_CODE_SCREEN_CAPTURE.
        startActivityForResult(intent, REQUEST_CODE_SCREEN_CAPTURE)
    }

    // Recibe las respuestas de las solicitudes de permisos
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_AUDITORIA_LEGACY) {
            // A denial only shows a warning; capture consent is requested either way.
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this,
                    "Sin este permiso, Android 8/9 no podrá guardar auditorías en DCIM.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            solicitarAutorizacionDeCaptura()
        } else if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            // Whether notifications were granted or not, the chain moves on to storage and
            // capture.
            solicitarPermisosYArrancar()
        }
    }

    /**
     * Suppresses the deprecation warning for this result callback.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with data starts the service; the bootstrap action and the two extras
        // carry the consent to BurbujaService.
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            // Iniciamos el motor principal en segundo plano pasándole los códigos de autorización
            val intent = Intent(this, BurbujaService::class.java).apply {
                action = "date.choferpro.nextlab.lab.SESSION_BOOTSTRAP"
                putExtra("RESULT_CODE", resultCode)
                putExtra("DATA", data)
            }
            startService(intent)

            Toast.makeText(this, "🚀 Sistema ChoferPro en línea", Toast.LENGTH_SHORT).show()
            finish() // Cerramos la ventana
        } else if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            // A cancelled or empty consent leaves the service stopped and the activity open.
            Toast.makeText(
                this,
                "La captura de pantalla es necesaria para analizar las ofertas. Podés intentarlo de nuevo al iniciar.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
