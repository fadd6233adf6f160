package com.example.choferpro

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.choferpro.promotions.PromotionHistoryStore
import com.example.choferpro.promotions.PromotionSessionStore
import com.example.choferpro.promotions.PromotionTelemetryStore
import com.google.firebase.auth.FirebaseAuth

class MainActivity : AppCompatActivity() {

    // Constante para el permiso
    private val REQUEST_CODE_SCREEN_CAPTURE = 1001
    private val REQUEST_CODE_AUDITORIA_LEGACY = 1002
    private val REQUEST_CODE_NOTIFICATIONS = 1003
    private var sincronizarBotonSistema: (() -> Unit)? = null
    private var pantallaPrincipalVisible = false
    private var activityResumed = false
    

    private lateinit var firebaseAuth: FirebaseAuth

    private var pantallaIdentidadVisible = false
    private var pantallaEntitlementVisible = false
    private var cuentaVisible = false
    private var cuentaEntitlementState: EntitlementState? = null
    private var cuentaDeviceValidationResult: DeviceValidationResult? = null
    private var cuentaDeviceValidationTechnicalFailure = false
    private var esperandoRegresoDeAjustes = false

    private var resumeFromNotificationPending = false
    private var resumeFromNotificationConsumed = false

    private val entitlementRepository by lazy { EntitlementRepository() }
    private val planAccessRepository by lazy { PlanAccessRepository() }
    private val deviceValidationRepository by lazy { DeviceValidationRepository() }
    private val emailVerificationRepository by lazy { EmailVerificationRepository() }
    private val accountDeletionRepository by lazy { AccountDeletionRepository() }
    private val entitlementGraceStore by lazy {
        EntitlementGraceStore(preferencias())
    }
    private val promotionSessionStore by lazy { PromotionSessionStore(applicationContext) }
    private val promotionTelemetryStore by lazy { PromotionTelemetryStore(applicationContext) }
    private val promotionHistoryStore by lazy { PromotionHistoryStore(applicationContext) }

    // Estados del wizard
    private enum class PasoWizard { BIENVENIDA, PRIVACIDAD, SUPERPOSICION, BATERIA, LISTO }

    private var wizardActivo = false
    private var pasoWizard = PasoWizard.BIENVENIDA

    private val autosaveHandler = Handler(Looper.getMainLooper())
    private val autosavePending = mutableMapOf<String, Runnable>()
    private val autosaveLastValid = mutableMapOf<String, String>()
    private val autosaveDirty = mutableSetOf<String>()
    private val autosaveRestoring = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DestinationZoneCatalogSyncScheduler.schedule(this)
        resumeFromNotificationPending =
            intent.getBooleanExtra(
                "date.choferpro.nextlab.lab.extra.RESUME_FROM_NOTIFICATION",
                false
            )
        supportActionBar?.hide()
        // Auth setup is wrapped so the debug sign-out check below can be skipped when it fails
        // instead of crashing.
        val authInicializado = runCatching {
            FirebaseCoreEmulatorConfig.configurar()
            firebaseAuth = FirebaseAuth.getInstance()
            true
        }.getOrElse { e ->
            Log.w("CHOFERPRO_AUTH", "Auth no disponible durante bypass: ${e.message}")
            false
        }

        // Only honoured when auth started; the early return skips the entitlement flow and leaves
        // the identity screen showing.
        if (authInicializado && intent.getBooleanExtra("CHOFERPRO_SIGN_OUT_ONCE", false)) {
            firebaseAuth.signOut()
            Log.i(
                "CHOFERPRO_AUTH",
                "DEBUG_SIGN_OUT_PASS currentUser=${firebaseAuth.currentUser == null}"
            )
            mostrarPantallaIdentidad()
            return
        }

        // Retried without runCatching, so a second failure propagates out of onCreate;
        // firebaseAuth must be set before continuarDespuesDeIdentidad reads it.
        if (!authInicializado) {
            FirebaseCoreEmulatorConfig.configurar()
            firebaseAuth = FirebaseAuth.getInstance()
        }

        continuarDespuesDeIdentidad()
    }

    private fun ejecutarValidacionDispositivoDebugSiFueSolicitada() {
        // Only runs in debug builds and only when the launching intent asks for it.
        if (!BuildConfig.DEBUG || !intent.getBooleanExtra("CHOFERPRO_VALIDATE_DEVICE_ONCE", false)) {
            return
        }

        // Posted so it runs on the main thread after the current frame work, once the activity is
        // set up.
        window.decorView.post {
            val deviceKey = when (val result = DeviceKeyProvider(applicationContext).obtener()) {
                is DeviceKeyProvider.Result.Available -> result.deviceKey
                else -> {
                    Log.w("CHOFERPRO_DEVICE", "Validación debug omitida: deviceKey unavailable")
                    Toast.makeText(this, "No se pudo obtener identidad del dispositivo", Toast.LENGTH_LONG).show()
                    return@post
                }
            }

            val user = firebaseAuth.currentUser
            if (user == null) {
                Log.w("CHOFERPRO_AUTH", "DEBUG_VALIDATE_ABORT currentUser=null")
                Toast.makeText(this, "Validación omitida: sesión ausente", Toast.LENGTH_LONG).show()
                return@post
            }

            // Forces a token refresh before validating, so the device check uses a fresh token
            // rather than a cached one.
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

        // reload() refreshes isEmailVerified; the listener runs on success or failure, and
        // anything short of a verified current user goes back to the identity screen.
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
        // The uid is captured before the async calls so the entitlement callback can tell if the
        // signed-in user changed meanwhile.
        val uidConsultado = user.uid
        mostrarPantallaVerificandoEntitlement()
        planAccessRepository.sincronizar { resultado ->
            if (resultado is PlanAccessOutcome.TechnicalFailure) {
                Log.w("ChoferProPlan", "No se pudo sincronizar plan; se conserva lectura actual: ${resultado.type}")
            }
            // Runs even after a TechnicalFailure, so the entitlement read goes ahead using
            // whatever plan data is already stored.
            verificarEntitlementYContinuarConsultarEntitlement(uidConsultado)
        }
    }

    private fun verificarEntitlementYContinuarConsultarEntitlement(uidConsultado: String) {
        entitlementRepository.consultar(uidConsultado) { estado ->
            // Ignora respuestas de una sesión que ya cambió de usuario
            if (firebaseAuth.currentUser?.uid != uidConsultado) {
                return@consultar
            }
            cuentaEntitlementState = estado
            // Clears the previous device validation outcome so a new entitlement result never
            // shows stale device data.
            cuentaDeviceValidationResult = null
            cuentaDeviceValidationTechnicalFailure = false

            // A device key is only read for Active or NetworkError; every other state passes null,
            // so no grace lookup happens.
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
            // Grace is keyed by uid and device key; with no key, null is passed to the gate
            // policy.
            val gracia = deviceKey?.let { entitlementGraceStore.obtener(uidConsultado, it) }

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
                    // Assumes DeviceAccessGatePolicy only returns ValidateDevice for an Active
                    // state; any other state would make this cast throw.
                    val entitlement = (estado as EntitlementState.Active).entitlement
                    validarDispositivoYContinuar(uidConsultado, entitlement, decision.deviceKey)
                }
                // Offline grace only ever comes from the policy; no device validation call is made
                // on this path.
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
        deviceValidationRepository.validar(deviceKey) { resultado ->
            validarDispositivoYContinuarResultado(
                uid = uid,
                deviceKey = deviceKey,
                entitlement = entitlement,
                resultado = resultado
            )
        }
    }

}
