package com.example.choferpro

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

// This file shows part 2 of the MainActivity class. It covers device validation
// results, access-block screens, the device transfer flow, the entitlement screens
// and the account section. Members used here but declared in other parts:
//   private fun getDeviceValidationRepository(): DeviceValidationRepository
//   private fun getEntitlementGraceStore(): EntitlementGraceStore
//   private fun verificarEntitlementYContinuar()
//   private fun confirmarEliminacionDeCuenta(usuario: FirebaseUser?)
//   private fun marcarConfiguracionInicialCompletada()
//   private fun configuracionInicialLista(): Boolean
//   private fun iniciarWizardDePermisos()
//   private fun mostrarPantallaPrincipal()
//   private fun cerrarSesionYMostrarIdentidad()
class MainActivity : AppCompatActivity() {

    private var wizardActivo = false

    private var sincronizarBotonSistema: (() -> Unit)? = null

    private lateinit var firebaseAuth: FirebaseAuth

    private var pantallaEntitlementVisible = false
    private var pantallaPrincipalVisible = false

    private var cuentaEntitlementState: EntitlementState? = null
    private var cuentaDeviceValidationResult: DeviceValidationResult? = null
    private var cuentaDeviceValidationTechnicalFailure = false

    /**
     * Deletion needs a signed-in user with an email, because the next step asks for the password.
     * If firebaseAuth is not initialized yet, that counts as no user.
     */
    private fun solicitarEliminacionDeCuenta() {
        val usuario = if (::firebaseAuth.isInitialized) firebaseAuth.currentUser else null
        val email = usuario?.email
        if (email.isNullOrBlank()) {
            Toast.makeText(this, "No hay una cuenta autenticada para eliminar.", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Eliminar cuenta y datos")
            .setMessage("Esta acción es permanente. Se eliminarán tu cuenta y los datos asociados a la identidad de Chofer Pro. Para continuar tendrás que confirmar tu contraseña.")
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("CONTINUAR") { _, _ ->
                confirmarEliminacionDeCuenta(usuario)
            }
            .show()
    }

    private fun renderizarCuenta() {
        val usuario = if (::firebaseAuth.isInitialized) firebaseAuth.currentUser else null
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

        val btnCerrarSesion = findViewById<Button>(R.id.btnCuentaCerrarSesion)
        // Without a user, the account actions are hidden and only the computed text is shown.
        btnCerrarSesion.visibility = if (usuario == null) View.GONE else View.VISIBLE
        // Listeners are set again on every render and replace the earlier ones, so repeated
        // renders do not stack handlers.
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
        // Each full-screen swap sets the same flags so only one screen is marked visible.
        // sincronizarBotonSistema is cleared so it is not called while this layout is shown.
        pantallaEntitlementVisible = true
        wizardActivo = false
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        // This screen does not set up its buttons, so they keep whatever the layout defines.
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
        findViewById<Button>(R.id.btnEntitlementReintentar).apply {
            visibility = View.VISIBLE
            setOnClickListener { verificarEntitlementYContinuar() }
        }
        findViewById<Button>(R.id.btnEntitlementCerrarSesion).apply {
            visibility = View.VISIBLE
            setOnClickListener { cerrarSesionYMostrarIdentidad() }
        }
    }

    /**
     * The setup is marked complete only when configuracionInicialLista reports it is ready.
     * Otherwise the permissions wizard starts.
     */
    private fun continuarDespuesDeEntitlementActivo() {
        pantallaEntitlementVisible = false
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

        // The outcome is kept for the account screen before the gate decision. A business result
        // clears the technical-failure flag and a technical failure clears the result, so the two
        // never disagree.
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

        // The stored grace for this uid and device key, plus the current time, lets the policy
        // choose between online access, offline grace and a block.
        when (val decision = DeviceAccessGatePolicy.despuesDeDeviceValidation(
            resultado,
            uid,
            deviceKey,
            getEntitlementGraceStore().obtener(uid, deviceKey),
            System.currentTimeMillis()
        )) {
            DeviceGateDecision.ContinueOnlineAuthorized -> {
                // A null validUntil is passed through as null rather than as a time. If saving
                // fails, access is blocked as DEVICE_KEY_UNAVAILABLE and the existing grace is
                // kept.
                val guardado = getEntitlementGraceStore().guardarValidacionRemotaCompleta(
                    uid,
                    deviceKey,
                    entitlement.validUntil?.toDate()?.time,
                    System.currentTimeMillis()
                )
                if (!guardado) {
                    manejarBloqueoDeAcceso(uid, AccessGateBlockReason.DEVICE_KEY_UNAVAILABLE, false)
                } else {
                    CajaNegraDiagnostica.registrar(this, "DEVICE_AUTHORIZED")
                    continuarDespuesDeEntitlementActivo()
                }
            }

            // Offline grace does not write to the grace store. Only a full remote validation does.
            DeviceGateDecision.ContinueOfflineGrace -> continuarConGraciaOffline()

            is DeviceGateDecision.Block ->
                manejarBloqueoDeAcceso(uid, decision.reason, decision.invalidarGracia)
        }
    }

    private fun continuarConGraciaOffline() {
        // The toast tells the user that access is temporary and was not confirmed online.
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
        // invalidar takes only the uid, so it is not limited to one device key. It runs before any
        // block screen, including the device-change one.
        if (invalidarGracia) {
            getEntitlementGraceStore().invalidar(uid)
        }
        // A required device change gets its own screen with a transfer action instead of the
        // generic retry screen.
        if (reason == AccessGateBlockReason.DEVICE_CHANGE_REQUIRED) {
            CajaNegraDiagnostica.registrar(this, "DEVICE_CHANGE_REQUIRED")
            mostrarPantallaCambioDispositivo(uid)
            return
        }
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
            // ENTITLEMENT_INVALID logs the same ENTITLEMENT_ERROR code as the network group, so
            // the diagnostic log cannot tell them apart.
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
            // All network and technical reasons share one code and one connectivity message.
            AccessGateBlockReason.ENTITLEMENT_NETWORK,
            AccessGateBlockReason.DEVICE_TECHNICAL_NETWORK,
            AccessGateBlockReason.DEVICE_TECHNICAL_INTERNAL,
            AccessGateBlockReason.DEVICE_TECHNICAL_UNKNOWN -> Triple(
                "ENTITLEMENT_ERROR",
                "No se pudo verificar la licencia",
                "Comprobá tu conexión a Internet e intentá nuevamente."
            )
        }
        CajaNegraDiagnostica.registrar(this, codigo)
        mostrarPantallaEntitlement(titulo, mensaje)
    }

    private fun mostrarPantallaCambioDispositivo(uid: String) {
        pantallaEntitlementVisible = true
        wizardActivo = false
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        setContentView(R.layout.activity_entitlement)

        val estado = findViewById<TextView>(R.id.txtEntitlementEstado)
        estado.text =
            "Esta cuenta está activa en otro dispositivo. Si autorizás este teléfono, el anterior dejará de tener acceso."
        findViewById<TextView>(R.id.txtEntitlementTitulo).text = "Cambio de dispositivo"

        findViewById<Button>(R.id.btnEntitlementReintentar).apply {
            visibility = View.VISIBLE
            // The retry button is reused and relabelled as the transfer action.
            text = "AUTORIZAR ESTE DISPOSITIVO"
            setOnClickListener {
                CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CLICK")
                Log.i("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CLICK")
                // The button stays disabled while a transfer is pending so taps cannot start
                // duplicate requests. Every failure path enables it again. After a success it
                // stays disabled.
                isEnabled = false
                estado.text = "Preparando autorización…"
                // This screen was built for uid. If another user is now signed in, the transfer is
                // refused.
                val uidActual = firebaseAuth.currentUser?.uid
                // An exception from the key provider is logged and treated like any result that is
                // not Available, giving a null key.
                val deviceKey = runCatching {
                    DeviceKeyProvider(applicationContext).obtener()
                }.onFailure {
                    Log.e("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_KEY_EXCEPTION", it)
                    CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_KEY_EXCEPTION")
                }.getOrNull().let {
                    (it as? DeviceKeyProvider.Result.Available)?.deviceKey
                }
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
                // This runCatching only covers exceptions thrown while starting the call. Failures
                // reported later arrive as TechnicalFailure in the callback.
                runCatching {
                    getDeviceValidationRepository().transferir(deviceKey) { resultado ->
                        runOnUiThread {
                            // The result is dropped if the signed-in user changed while the
                            // request was in flight. The button then stays disabled.
                            if (firebaseAuth.currentUser?.uid != uid) return@runOnUiThread
                            when (resultado) {
                                is DeviceValidationOutcome.Business ->
                                    if (resultado.result is DeviceValidationResult.Authorized) {
                                        CajaNegraDiagnostica.registrar(this@MainActivity, "DEVICE_TRANSFER_CALL_SUCCESS")
                                        Log.i("CHOFERPRO_DEVICE", "DEVICE_TRANSFER_CALL_SUCCESS")
                                        estado.text = "Dispositivo autorizado. Verificando acceso…"
                                        // After a transfer, the entitlement and device checks run
                                        // again instead of opening the app directly.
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
}
