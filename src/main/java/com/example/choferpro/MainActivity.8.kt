package com.example.choferpro

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {
    private lateinit var firebaseAuth: FirebaseAuth

    // Pasos del asistente de configuración inicial.
    private enum class PasoWizard { BIENVENIDA, PRIVACIDAD, SUPERPOSICION, BATERIA, LISTO }
    private var pasoWizard = PasoWizard.BIENVENIDA
    private var pantallaPrincipalVisible = false
    private var cuentaVisible = false
    private var sincronizarBotonSistema: (() -> Unit)? = null

    /**
     * Only the overlay and battery steps are rechecked here. Every other step is left unchanged.
     */
    private fun validarPasoActualDelWizard() {
        when (pasoWizard) {
            PasoWizard.SUPERPOSICION -> {
                if (tienePermisoDeSuperposicion()) {
                    // A granted overlay permission jumps to the first pending step, not
                    // necessarily to BATERIA.
                    pasoWizard = primerPasoPendiente()
                    mostrarPasoDelWizard()
                } else {
                    mostrarPasoDelWizard("Todavía falta permitir la burbuja sobre otras apps. Podés intentarlo nuevamente.")
                }
            }
            PasoWizard.BATERIA -> {
                if (bateriaSinRestricciones()) {
                    // The setup is recorded as complete before moving to LISTO, so the final
                    // screen is never shown with the completion still unrecorded.
                    marcarConfiguracionInicialCompletada()
                    pasoWizard = PasoWizard.LISTO
                    mostrarPasoDelWizard()
                } else {
                    // Battery optimization still being on does not block the wizard. The step is
                    // only shown again with a warning.
                    mostrarPasoDelWizard("La optimización de batería sigue activa. Podés abrir la configuración o continuar y ajustarla más adelante.")
                }
            }
            else -> Unit
        }
    }

    // Cada sección de ayuda es un acordeón: abrir una cierra todas las demás.
    private fun configurarAyudaExpandible() {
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
                // Read before the loop below hides every section. Tapping the open header
                // therefore leaves all sections closed, and tapping a closed one opens only that
                // one.
                val abrir = content.visibility != View.VISIBLE
                for ((otroHeaderId, otroContentId, otroTitulo) in secciones) {
                    // Resets every section, including the tapped one, to closed with ▸. Only the
                    // opened section then gets ▾.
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
        // Replaces the whole layout, so every findViewById below must come after this call.
        // configurarAyudaExpandible also needs this layout's help headers.
        setContentView(R.layout.activity_shell)
        configurarAyudaExpandible()
        val operationContent = findViewById<View>(R.id.operationContent)
        val helpContent = findViewById<View>(R.id.helpContent)
        val promotionsContent = findViewById<View>(R.id.promotionsContent)
        val accountContent = findViewById<View>(R.id.accountContent)

        fun mostrarSeccion(itemId: Int) {
            // Only the account tab sets this to true. Every other tab resets it.
            cuentaVisible = itemId == R.id.nav_account
            operationContent.visibility = if (itemId == R.id.nav_operation) View.VISIBLE else View.GONE
            helpContent.visibility = if (itemId == R.id.nav_help) View.VISIBLE else View.GONE
            promotionsContent.visibility = if (itemId == R.id.nav_promotions) View.VISIBLE else View.GONE
            accountContent.visibility = if (itemId == R.id.nav_account) View.VISIBLE else View.GONE
        }

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_operation, R.id.nav_help, R.id.nav_promotions, R.id.nav_account -> {
                    mostrarSeccion(item.itemId)
                    true
                }
                else -> false
            }
        }
        // Set after the listener is attached, so the listener runs once and hides the three
        // non-operation sections.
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
        renderizarCuenta()
        configurarPromociones()
        // The isInitialized guard avoids the exception that reading an unset lateinit property
        // would throw.
        if (::firebaseAuth.isInitialized && firebaseAuth.currentUser != null) {
            btnCerrarSesion.visibility = View.GONE
        }
        val btnSistema = findViewById<Button>(R.id.btnSistema)
        val txtEstadoSistema = findViewById<TextView>(R.id.txtEstadoSistema)
        val txtEstadoPunto = findViewById<TextView>(R.id.txtEstadoPunto)
        val txtEstadoDetalle = findViewById<TextView>(R.id.txtEstadoDetalle)
        val prefs = preferencias()
        // The capture-performance panel is always shown.
        panelRendimientoCaptura.visibility = View.VISIBLE

        var rendimientoSeleccionado = ChoferPerformanceProfile.load(this)
        // Checked before the listener is attached, so restoring the saved profile neither saves it
        // again nor logs a selection.
        rgRendimientoCaptura.check(
            if (rendimientoSeleccionado == ChoferPerformanceMode.EQUIPOS_MODESTOS) R.id.rbRendimientoModesto
            else R.id.rbRendimientoNormal
        )
        // Every change is saved right away and logged together with the build's debug flag.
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

        // The boxes let the restore helper and the change listener read and write the same
        // selected platform and the same restoring flag.
        val plataformaSeleccionada = Ref.ObjectRef<Any?>()
        plataformaSeleccionada.element = B1PlatformSelection.load(this)
        val restaurandoSelectorPlataforma = Ref.BooleanRef()
        // Runs before the listener is attached, so the initial render does not go through
        // alSeleccionarPlataforma.
        renderizarSelectorPlataforma(restaurandoSelectorPlataforma, rbPlataformaDidi, plataformaSeleccionada, rbPlataformaUber)
        rgPlataforma.setOnCheckedChangeListener { group, checkedId ->
            alSeleccionarPlataforma(
                restaurandoSelectorPlataforma, plataformaSeleccionada, rbPlataformaDidi, rbPlataformaUber, group, checkedId
            )
        }

        etTarifaMinima.setText(prefs.getString("tarifaMinima", ""))
        etTarifaDeseada.setText(prefs.getString("tarifaDeseada", ""))
        // Hourly fields default to 15000 and 20000 when nothing is stored. The per-km fields
        // default to empty.
        etHoraMinima.setText(prefs.getString("horaMinima", "15000"))
        etHoraDeseada.setText(prefs.getString("horaDeseada", "20000"))
        // Ambos campos de minutos turbo comparten la misma preferencia.
        etMinutosTurbo.setText(prefs.getString("minutosTurbo", ""))
        etMinutosTurboHora.setText(prefs.getString("minutosTurbo", ""))
        configurarAutosaveCampo(etTarifaMinima, "tarifaMinima", ConfigAutosavePolicy::esValorValido)
        configurarAutosaveCampo(etTarifaDeseada, "tarifaDeseada", ConfigAutosavePolicy::esValorValido)
        configurarAutosaveCampo(etHoraMinima, "horaMinima", ConfigAutosavePolicy::esValorValido)
        configurarAutosaveCampo(etHoraDeseada, "horaDeseada", ConfigAutosavePolicy::esValorValido)
        configurarAutosaveCampo(etMinutosTurbo, "minutosTurbo", ConfigAutosavePolicy::esValorValido)
        // This second field autosaves to the same "minutosTurbo" key as etMinutosTurbo. The last
        // edit in either field wins.
        configurarAutosaveCampo(etMinutosTurboHora, "minutosTurbo", ConfigAutosavePolicy::esValorValido)
        // Each focus handler receives the other turbo field and prefs, so the two fields are tied
        // to their shared key.
        etMinutosTurbo.setOnFocusChangeListener { view, hasFocus ->
            alCambiarFocoMinutosTurbo(etMinutosTurboHora, prefs, view, hasFocus)
        }
        etMinutosTurboHora.setOnFocusChangeListener { view, hasFocus ->
            alCambiarFocoMinutosTurboHora(etMinutosTurbo, prefs, view, hasFocus)
        }
        btnCompartirDiagnostico.setOnClickListener { compartirDiagnostico() }
        btnCerrarSesion.setOnClickListener { cerrarSesion() }

        // Any stored value other than "HORA", including a missing one, selects KM mode.
        val modoHoraGuardado = prefs.getString("modoCalculo", "KM") == "HORA"
        rbModoHora.isChecked = modoHoraGuardado
        rbModoKm.isChecked = !modoHoraGuardado
        val actualizarVistaModo: () -> Unit = {
            actualizarVistaModoCalculo(rbModoHora, contenedorValoresKm, contenedorValoresHora, txtAyudaModo, txtTituloReferencia)
        }
        // Called once by hand because setting isChecked above happens before any listener exists,
        // so no callback applies the restored mode.
        actualizarVistaModo()
        rgModoCalculo.setOnCheckedChangeListener { group, checkedId ->
            alCambiarModoCalculo(prefs, rbModoHora, actualizarVistaModo, group, checkedId)
        }

        // The restored density, position and turbo flag are applied before their listeners are
        // attached, so restoring writes nothing back.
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

        // Boxed so that the selection dialog and the summary work on the same catalog reference.
        val zoneCatalog = Ref.ObjectRef<Any?>()
        zoneCatalog.element = DestinationZoneCatalogRepository.current(this)
        // toMutableSet makes a copy, so selecting zones edits this local set rather than the
        // stored one.
        val barriosConfianza = DestinationZonePreferenceStore.readIds(prefs).toMutableSet()
        val density = resources.displayMetrics.density
        btnSeleccionarBarrios.setOnClickListener {
            seleccionarBarriosConfianza(barriosConfianza, zoneCatalog, density, prefs, txtBarriosConfianzaResumen)
        }
        // Shows the summary for the saved zones before any selection is made.
        actualizarResumenBarriosConfianza(txtBarriosConfianzaResumen, barriosConfianza, zoneCatalog)

        val actualizarBotonSistema: () -> Unit = {
            actualizarEstadoBotonSistema(
                btnSistema, txtEstadoSistema, txtEstadoDetalle, txtEstadoPunto, rgPlataforma, rbPlataformaDidi, rbPlataformaUber
            )
        }
        // Kept in a field so the system button and status texts can be refreshed from outside this
        // method.
        sincronizarBotonSistema = actualizarBotonSistema
        actualizarBotonSistema()
        btnSistema.setOnClickListener { alPulsarBotonSistema(btnSistema, actualizarBotonSistema) }
        // Runs last so that every view and listener above is in place before a resumed
        // notification is handled.
        procesarReanudacionDesdeNotificacion()
    }
}
