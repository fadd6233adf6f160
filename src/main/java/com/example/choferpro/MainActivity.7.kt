package com.example.choferpro

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import kotlin.jvm.internal.Ref

/**
 * Status texts are assigned as literal strings.
 */
@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity() {

    private var esperandoRegresoDeAjustes: Boolean = false
    private lateinit var firebaseAuth: FirebaseAuth
    private var wizardActivo: Boolean = false
    private var pantallaPrincipalVisible: Boolean = false
    private var sincronizarBotonSistema: (() -> Unit)? = null
    private var pasoWizard: PasoWizard = PasoWizard.BIENVENIDA

    private val autosaveHandler = Handler(Looper.getMainLooper())
    private val autosavePending = mutableMapOf<String, Runnable>()
    private val autosaveLastValid = mutableMapOf<String, String>()
    private val autosaveDirty = mutableSetOf<String>()
    private val autosaveRestoring = mutableSetOf<String>()

    private enum class PasoWizard { BIENVENIDA, PRIVACIDAD, SUPERPOSICION, BATERIA, LISTO }


    private fun recuperarContrasenaClick(txtEstado: TextView, activity: MainActivity, etEmail: EditText, it: View) {
        // A blank email shows a prompt and sends no reset request.
        if (emailIngresado(etEmail).isBlank()) {
            txtEstado.text = "Ingresá tu email para recuperar la contraseña."
            return
        }

        activity.firebaseAuth.sendPasswordResetEmail(emailIngresado(etEmail))
            .addOnCompleteListener { tarea ->
                txtEstado.text = if (tarea.isSuccessful) {
                    "Enviamos un email para restablecer la contraseña."
                } else {
                    "No se pudo enviar el email de recuperación. Intentá nuevamente."
                }
            }
    }

    private fun limpiarYRenderizarModo(etPassword: EditText, etConfirmacion: EditText, modeMenu: Int, mode: Ref.IntRef, etEmail: EditText, modeCreate: Int, etCodigo: EditText, btnVerificarCorreo: Button, btnReenviarCodigo: Button, btnRecuperar: Button, modeLogin: Int, btnVolver: Button, txtEstado: TextView, btnIngresar: Button, btnCrear: Button, it: View) {
        // Password fields are cleared before the mode is rendered again, so no typed password
        // carries over between modes.
        etPassword.text.clear()
        etConfirmacion.text.clear()
        mostrarPantallaIdentidadRenderMode(mode, modeMenu, etEmail, etPassword, etConfirmacion, modeCreate, etCodigo, btnVerificarCorreo, btnReenviarCodigo, btnRecuperar, modeLogin, btnVolver, txtEstado, btnIngresar, btnCrear, modeMenu)
    }

    private fun preferencias(): SharedPreferences = getSharedPreferences("ChoferProPrefs", MODE_PRIVATE)

    private fun configurarAutosaveCampo(
        campo: EditText,
        key: String,
        valorValido: (String) -> Boolean,
    ) {
        // Seeds the restore target from storage only when the stored value passes the same check.
        // With nothing valid stored, losing focus with invalid text leaves the field as it is.
        preferencias().getString(key, null)?.takeIf(valorValido)?.let { autosaveLastValid[key] = it }

        campo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text written during a restore is not counted as a user edit, so a restored value
                // is never re-saved as if the user had typed it.
                if (key !in autosaveRestoring) autosaveDirty.add(key)
            }

            override fun afterTextChanged(s: Editable?) {
                // setText during a restore fires this watcher synchronously, so the restoring
                // guard must already be in place before the call.
                if (key in autosaveRestoring) return
                // Every edit cancels the previous delayed save, so each key has at most one
                // pending Runnable and a burst of typing leads to a single write.
                autosavePending.remove(key)?.let(autosaveHandler::removeCallbacks)
                // Invalid text schedules nothing but leaves the key dirty, so losing focus will
                // then restore the last valid value.
                if (!valorValido(s?.toString().orEmpty())) return
                // Guarda con retardo para no escribir en cada tecla
                val guardar = Runnable {
                    val actual = campo.text.toString()
                    // Rechecked when the Runnable fires. It saves only if the key is still dirty
                    // and the current text is valid, so a save already done on focus loss is not
                    // repeated.
                    if (key in autosaveDirty && valorValido(actual)) {
                        preferencias().edit().putString(key, actual).apply()
                        autosaveLastValid[key] = actual
                        autosaveDirty.remove(key)
                    }
                    autosavePending.remove(key)
                }
                autosavePending[key] = guardar
                autosaveHandler.postDelayed(guardar, 500)
            }
        })

        campo.setOnFocusChangeListener { _, tieneFoco ->
            if (tieneFoco) return@setOnFocusChangeListener
            // The pending delayed save is dropped because focus loss saves or restores right away.
            autosavePending.remove(key)?.let(autosaveHandler::removeCallbacks)
            val actual = campo.text.toString()
            if (valorValido(actual)) {
                preferencias().edit().putString(key, actual).apply()
                autosaveLastValid[key] = actual
                autosaveDirty.remove(key)
            } else {
                // Al perder el foco con un valor inválido se restaura el último válido
                autosaveLastValid[key]?.let { ultimoValido ->
                    autosaveRestoring.add(key)
                    campo.setText(ultimoValido)
                    // Puts the cursor at the end of the restored text; setText would otherwise
                    // reset it.
                    campo.setSelection(ultimoValido.length)
                    autosaveRestoring.remove(key)
                    // The restored value is already the stored one, so nothing remains to save.
                    autosaveDirty.remove(key)
                }
            }
        }
    }

    private fun cancelarAutosavesPendientes() {
        // Pending delayed saves are dropped without running, so an edit still inside its 500 ms
        // window is not written.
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
     * Defaults to 0 when nothing is stored, so the disclosure counts as confirmed only after
     * version 1 or higher has been written.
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

    private fun permisosPermanentesConcedidos(): Boolean {
        return tienePermisoDeSuperposicion()
    }

    private fun configuracionInicialLista(): Boolean {
        // The overlay permission is required. The battery requirement is also met once the warning
        // has been accepted.
        return permisosPermanentesConcedidos() && (bateriaSinRestricciones() || bateriaAdvertenciaFueAceptada())
    }

    private fun bateriaSinRestricciones(): Boolean {
        val administrador = getSystemService(POWER_SERVICE) as PowerManager
        return administrador.isIgnoringBatteryOptimizations(packageName)
    }

    private fun tienePermisoDeSuperposicion(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    private fun iniciarWizardDePermisos() {
        wizardActivo = true
        // On the first run the wizard starts at the welcome screen. Later runs resume at the first
        // step that is still pending.
        pasoWizard = if (configuracionInicialFueCompletada()) primerPasoPendiente() else PasoWizard.BIENVENIDA
        mostrarPasoDelWizard()
    }

    /**
     * Checks run in step order, privacy, then overlay, then battery. The first unmet one wins, and
     * LISTO is returned only when all are satisfied.
     */
    private fun primerPasoPendiente(): PasoWizard = when {
        !privacidadInicialConfirmada() -> PasoWizard.PRIVACIDAD
        !tienePermisoDeSuperposicion() -> PasoWizard.SUPERPOSICION
        // The battery step counts as done when the app is exempt from optimization or the user
        // accepted the warning.
        !bateriaSinRestricciones() && !bateriaAdvertenciaFueAceptada() -> PasoWizard.BATERIA
        else -> PasoWizard.LISTO
    }

    private fun mostrarPasoDelWizard(mensajeEstado: String? = null) {
        // The wizard layout replaces the main screen, so any hook that syncs the main screen's
        // system button no longer applies.
        pantallaPrincipalVisible = false
        sincronizarBotonSistema = null
        // Each call inflates a fresh layout, so every listener below is bound again for the
        // current step.
        setContentView(R.layout.activity_permissions_wizard)

        val txtPaso = findViewById<TextView>(R.id.txtWizardPaso)
        val txtTitulo = findViewById<TextView>(R.id.txtWizardTitulo)
        val txtDescripcion = findViewById<TextView>(R.id.txtWizardDescripcion)
        val txtEstado = findViewById<TextView>(R.id.txtWizardEstado)
        val btnPrincipal = findViewById<Button>(R.id.btnWizardPrincipal)
        val btnSecundario = findViewById<Button>(R.id.btnWizardSecundario)
        val btnContinuar = findViewById<Button>(R.id.btnWizardContinuar)
        val cbPrivacidad = findViewById<CheckBox>(R.id.cbWizardPrivacidad)

        // Each step starts from these defaults and shows only the controls it needs.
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
                btnPrincipal.setOnClickListener {
                    // The privacy step does not advance until the box is checked, and nothing is
                    // stored until then.
                    if (!cbPrivacidad.isChecked) {
                        txtEstado.text = "Marcá la confirmación para continuar. Esto no reemplaza los permisos ni el diálogo de captura de Android."
                        return@setOnClickListener
                    }
                    // Stored before recomputing the step so that primerPasoPendiente moves past
                    // PRIVACIDAD.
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
                txtPaso.text = "PASO 1 DE 2"
                txtTitulo.text = "Mostrar sobre otras apps"
                txtDescripcion.text = "ChoferPro necesita este acceso para mostrar la burbuja de recomendación encima de DiDi."
                txtEstado.text = mensajeEstado ?: "Abrí la configuración de Android y permití que ChoferPro se muestre sobre otras apps."
                btnPrincipal.text = "ABRIR CONFIGURACIÓN"
                btnSecundario.visibility = View.VISIBLE
                btnSecundario.text = "VOLVER A COMPROBAR"
                btnPrincipal.setOnClickListener { solicitarPermisoDeSuperposicion() }
                btnSecundario.setOnClickListener {
                    validarPasoActualDelWizard()
                }
            }

            PasoWizard.BATERIA -> {
                txtPaso.text = "PASO 2 DE 2"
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
                btnContinuar.setOnClickListener { continuarConBateriaOptimizada() }
            }

            PasoWizard.LISTO -> {
                txtPaso.text = "CONFIGURACIÓN COMPLETA"
                txtTitulo.text = "ChoferPro está listo"
                txtDescripcion.text = "La burbuja y la lectura visual de ofertas ya están habilitadas. Podés configurar tus valores y empezar a trabajar."
                txtEstado.text = "Al tocar INICIAR SISTEMA, Android te pedirá confirmar la captura de pantalla para esa sesión."
                btnPrincipal.text = "IR A PARÁMETROS"
                btnPrincipal.setOnClickListener {
                    wizardActivo = false
                    mostrarPantallaPrincipal()
                }
            }
        }
    }

    private fun solicitarPermisoDeSuperposicion() {
        // Set before leaving for system settings so the activity knows the user is expected to
        // come back from there.
        esperandoRegresoDeAjustes = true
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        startActivity(intent)
    }

    @SuppressLint("BatteryLife")
    private fun solicitarExclusionDeOptimizacionDeBateria() {
        // Set before leaving for system settings so the activity knows the user is expected to
        // come back from there.
        esperandoRegresoDeAjustes = true
        val intentDirecto = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName")
        )
        startActivity(intentDirecto)
    }

    private fun continuarConBateriaOptimizada() {
        // Accepting the warning satisfies the battery check in primerPasoPendiente and
        // configuracionInicialLista even though the app is still optimized.
        marcarBateriaAdvertenciaAceptada()
        marcarConfiguracionInicialCompletada()
        // Jumps straight to LISTO; privacy and overlay are assumed to have been passed on the way
        // to this step.
        pasoWizard = PasoWizard.LISTO
        mostrarPasoDelWizard()
    }

}
