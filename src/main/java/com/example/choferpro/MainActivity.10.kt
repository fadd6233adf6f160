package com.example.choferpro

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    private var cuentaDeviceValidationResult: DeviceValidationResult? = null
    private var cuentaDeviceValidationTechnicalFailure = false
    private var cuentaEntitlementState: EntitlementState? = null
    private var cuentaVisible = false
    private lateinit var firebaseAuth: FirebaseAuth
    private var pantallaPrincipalVisible = false

    private val REQUEST_CODE_SCREEN_CAPTURE: Int
    private val REQUEST_CODE_AUDITORIA_LEGACY: Int
    private val REQUEST_CODE_NOTIFICATIONS: Int


    /**
     * Commits the dialog's draft selection as the trusted zones and closes the dialog.
     */
    private fun guardarBarriosConfianzaDesdeBorrador(
        barriosConfianza: MutableSet<String>,
        barriosBorrador: MutableSet<String>,
        prefs: SharedPreferences,
        dialogo: AlertDialog,
        txtBarriosConfianzaResumen: TextView,
        zoneCatalog: Ref.ObjectRef<List<DestinationZone>>,
        it: View,
    ) {
        // Clearing and refilling keeps the same set instance the caller holds, so its view is
        // updated too. It is saved and the summary redrawn before the dialog closes.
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

    /**
     * Maps the capture state to button label, status texts, dot colour and button background. It
     * runs again after each start or stop.
     */
    private fun actualizarEstadoSistemaUi(
        activity: MainActivity,
        btnSistema: Button,
        txtEstadoSistema: TextView,
        txtEstadoDetalle: TextView,
        txtEstadoPunto: TextView,
        rgPlataforma: RadioGroup,
        rbPlataformaDidi: RadioButton,
        rbPlataformaUber: RadioButton,
    ) {
        val sistemaActivo = activity.sistemaChoferProEstaActivo()
        val ultimaSesionTerminada = activity.preferencias()
            .getBoolean("mediaProjection_last_session_ended", false)
        val estadoCaptura = MediaProjectionSessionPolicy.uiState(
            sistemaActivo,
            ultimaSesionTerminada,
        )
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

        // Platform choice is locked only while capture is active. A paused or stopped session lets
        // the driver switch.
        val plataformaBloqueadaPorCaptura =
            estadoCaptura == CaptureUiState.ACTIVA
        rgPlataforma.isEnabled = !plataformaBloqueadaPorCaptura
        rbPlataformaDidi.isEnabled = !plataformaBloqueadaPorCaptura
        rbPlataformaUber.isEnabled = !plataformaBloqueadaPorCaptura

        btnSistema.setTextColor(Color.parseColor("#FFFFFF"))
        // Clearing the tint lets the drawable's own colours show instead of being tinted over.
        btnSistema.backgroundTintList = null
        btnSistema.setBackgroundResource(
            if (estadoCaptura == CaptureUiState.ACTIVA) {
                R.drawable.boton_detener
            } else {
                R.drawable.boton_iniciar
            },
        )
    }

    /**
     * Stops the service if the system is active. Otherwise it goes through notifications,
     * permissions and capture authorization before starting.
     */
    private fun alternarSistemaChoferPro(
        activity: MainActivity,
        btnSistema: Button,
        actualizarBotonSistema: () -> Unit,
        it: View,
    ) {
        if (activity.sistemaChoferProEstaActivo()) {
            BurbujaService.marcarDetencionManual()
            // A manual stop clears the session-ended flag that uiState reads on the next repaint,
            // so the earlier ended state does not carry over after the driver stops on purpose.
            activity.preferencias()
                .edit()
                .putBoolean("mediaProjection_last_session_ended", false)
                .apply()
            BurbujaService.cancelarNotificacionCapturaDetenida(activity)
            val intencion = Intent(activity, BurbujaService::class.java)
            // stopService returns true only if the service was running, so a second tap, or a
            // service that already died, shows "already stopped" instead of the stop message.
            val servicioEstabaCorriendo = activity.stopService(intencion)
            val mensaje = if (servicioEstabaCorriendo) {
                "🛑 Sistema ChoferPro Detenido"
            } else {
                "El sistema ya estaba detenido"
            }
            Toast.makeText(activity, mensaje, Toast.LENGTH_SHORT).show()

            // Repintamos el botón un cuarto de segundo después de detener el servicio.
            btnSistema.postDelayed({ ejecutarActualizacionBoton(actualizarBotonSistema) }, 250)
        } else {
            activity.solicitarNotificacionesYArrancar()
        }
    }

    private fun ejecutarActualizacionBoton(actualizarBotonSistema: () -> Unit) {
        actualizarBotonSistema()
    }

    /**
     * En Android 13+ pide el permiso de notificaciones una sola vez antes de arrancar.
     */
    private fun solicitarNotificacionesYArrancar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            val prefs = preferencias()
            // The system dialog is shown at most once. After that, a denial is accepted and
            // startup goes on without notifications. The flag is saved before the request, so a
            // dismissed dialog is not shown again.
            if (prefs.getBoolean("notifications_permission_requested", false)) {
                solicitarPermisosYArrancar()
                return
            }
            prefs.edit().putBoolean("notifications_permission_requested", true).apply()
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_NOTIFICATIONS,
            )
            return
        }
        solicitarPermisosYArrancar()
    }

    override fun onBackPressed() {
        // Back from the account screen returns to the operation tab instead of leaving the
        // activity.
        if (pantallaPrincipalVisible && cuentaVisible) {
            findViewById<BottomNavigationView?>(R.id.bottomNavigation)?.selectedItemId =
                R.id.nav_operation
            return
        }
        super.onBackPressed()
    }


    private fun cerrarSesionYMostrarIdentidad() {
        firebaseAuth.signOut()
        BurbujaService.cancelarNotificacionCapturaDetenida(this)
        // Descarta el estado de cuenta recibido durante la sesión anterior.
        cuentaEntitlementState = null
        // The device validation result and failure flag also belong to the previous session, so
        // they are reset with the entitlement state.
        cuentaDeviceValidationResult = null
        cuentaDeviceValidationTechnicalFailure = false
        mostrarPantallaIdentidad()
    }

    private fun compartirDiagnostico() {
        val archivos = CajaNegraDiagnostica.obtenerLogsExistentes(this)
        // Returning here also keeps uris.first() below from running on an empty list.
        if (archivos.isEmpty()) {
            Toast.makeText(
                this,
                "Todavía no hay registros de diagnóstico para compartir.",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        val uris = archivos.map { archivo ->
            FileProvider.getUriForFile(
                this,
                "$packageName.diagnostico.provider",
                archivo,
            )
        }

        // ACTION_SEND takes a single Uri in EXTRA_STREAM. ACTION_SEND_MULTIPLE needs an ArrayList.
        // The ClipData lists every Uri, so the read grant covers all files and not just the first.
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
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE puts no limit on the list, so the service is found however many are
        // running.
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
            // The wizard replaces this start attempt, and capture is not requested until the
            // driver tries again.
            iniciarWizardDePermisos()
            return
        }

        // ANDROID 8 y 9 necesitan este permiso adicional.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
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
        startActivityForResult(intent, REQUEST_CODE_SCREEN_CAPTURE)
    }

    // Recibe las respuestas de las solicitudes de permisos
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denying storage on Android 8/9 does not block startup. Only saving audits to DCIM is
        // affected, and capture is still requested.
        if (requestCode == REQUEST_CODE_AUDITORIA_LEGACY) {
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    this,
                    "Sin este permiso, Android 8/9 no podrá guardar auditorías en DCIM.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            solicitarAutorizacionDeCaptura()
        } else if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            // The result is not checked: startup continues whether notifications were granted or
            // denied.
            solicitarPermisosYArrancar()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The service is started only with RESULT_OK and a non-null data Intent. Both are
        // forwarded so the service can obtain the projection. Any other result for this request
        // only shows the retry message.
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            // Iniciamos el motor principal en segundo plano pasándole los códigos de autorización
            val intent = Intent(this, BurbujaService::class.java).apply {
                action = "date.choferpro.nextlab.lab.SESSION_BOOTSTRAP"
                putExtra("RESULT_CODE", resultCode)
                putExtra("DATA", data)
            }
            startService(intent)

            Toast.makeText(this, "🚀 Sistema ChoferPro en línea", Toast.LENGTH_SHORT).show()
            // The activity closes once the service is started, and the service keeps running on
            // its own.
            finish() // Cerramos la ventana
        } else if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            Toast.makeText(
                this,
                "La captura de pantalla es necesaria para analizar las ofertas. Podés intentarlo de nuevo al iniciar.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private enum class PasoWizard {
        BIENVENIDA,
        PRIVACIDAD,
        SUPERPOSICION,
        BATERIA,
        LISTO,
    }
}
