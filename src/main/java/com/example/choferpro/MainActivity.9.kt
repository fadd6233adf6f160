package com.example.choferpro

import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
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
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    private fun mostrarPantallaPrincipalRenderizarSelectorPlataforma(
                restaurandoSelectorPlataforma: Ref.BooleanRef,
                rbPlataformaDidi: RadioButton,
                plataformaSeleccionada: Ref.ObjectRef<B1Platform>,
                rbPlataformaUber: RadioButton
            ) {
                // The flag is raised around the programmatic isChecked changes so that the group's
                // change listener returns early instead of treating the restore as a new user
                // choice.
                restaurandoSelectorPlataforma.element = true
                rbPlataformaDidi.isChecked = plataformaSeleccionada.element == B1Platform.DIDI
                rbPlataformaUber.isChecked = plataformaSeleccionada.element == B1Platform.UBER
                restaurandoSelectorPlataforma.element = false
            }
    
    fun mostrarPantallaPrincipalLambda109(restaurandoSelectorPlataforma: Ref.BooleanRef, activity: MainActivity, plataformaSeleccionada: Ref.ObjectRef<B1Platform>, rbPlataformaDidi: RadioButton, rbPlataformaUber: RadioButton, group: RadioGroup, checkedId: Int) {
                // Return early while the radio buttons are being reset from
                // plataformaSeleccionada. Without this check, a restore would save and log again.
                if (restaurandoSelectorPlataforma.element) return
                // Any checked id other than the Uber button is treated as DIDI.
                val solicitada = if (checkedId == R.id.rbPlataformaUber) {
                    B1Platform.UBER
                } else {
                    B1Platform.DIDI
                }
                // While the system is active, the choice is rejected and the buttons are reset to
                // the stored platform. Nothing is saved or logged.
                if (activity.sistemaChoferProEstaActivo()) {
                    Toast.makeText(
                        activity,
                        "Detené ChoferPro antes de cambiar de plataforma",
                        Toast.LENGTH_SHORT
                    ).show()
                    mostrarPantallaPrincipalRenderizarSelectorPlataforma(
                        restaurandoSelectorPlataforma,
                        rbPlataformaDidi,
                        plataformaSeleccionada,
                        rbPlataformaUber
                    )
                } else {
                    // The in-memory platform is updated first, then persisted, then logged, so all
                    // three agree on solicitada.
                    plataformaSeleccionada.element = solicitada
                    B1PlatformSelection.save(activity, solicitada)
                    CajaNegraDiagnostica.registrar(
                        activity,
                        "B1_PLATFORM_SELECTED",
                        "platform=${solicitada.name}"
                    )
                }
            }
    
    fun mostrarPantallaPrincipalLambda110(etMinutosTurboHora: EditText, prefs: SharedPreferences, view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    // On focus loss the field is overwritten with the stored "minutosTurbo", so
                    // any edit not already saved is discarded. A missing key shows an empty field.
                    etMinutosTurboHora.setText(prefs.getString("minutosTurbo", ""))
                }
            }
    
    fun mostrarPantallaPrincipalLambda111(etMinutosTurbo: EditText, prefs: SharedPreferences, view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    // This field reads the same "minutosTurbo" key, so both turbo fields show the
                    // same stored value once they lose focus.
                    etMinutosTurbo.setText(prefs.getString("minutosTurbo", ""))
                }
            }
    
    fun mostrarPantallaPrincipalLambda112(activity: MainActivity, view: View) {
                activity.compartirDiagnostico()
            }
    
    fun mostrarPantallaPrincipalLambda113(activity: MainActivity, view: View) {
                activity.cerrarSesionYMostrarIdentidad()
            }
    
    fun mostrarPantallaPrincipalLambda114(rbModoHora: RadioButton, contenedorValoresKm: View, contenedorValoresHora: View, txtAyudaModo: TextView, txtTituloReferencia: TextView) {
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
    
    fun mostrarPantallaPrincipalLambda115(prefs: SharedPreferences, rbModoHora: RadioButton, actualizarVistaModo: () -> Unit, group: RadioGroup, i: Int) {
                // The mode is persisted as "HORA" or "KM" before the view is refreshed from the
                // same radio state.
                prefs.edit().putString("modoCalculo", if (rbModoHora.isChecked) "HORA" else "KM").apply()
                actualizarVistaModo()
            }
    
    fun mostrarPantallaPrincipalLambda116(prefs: SharedPreferences, group: RadioGroup, checkedId: Int) {
                // Any checked id other than the compact or minimal buttons is stored as FULL.
                val density = when (checkedId) {
                    R.id.rbBurbujaCompacta -> BubbleDensity.COMPACT
                    R.id.rbBurbujaMinima -> BubbleDensity.MINIMAL
                    else -> BubbleDensity.FULL
                }
                prefs.edit().putString("burbujaDensidad", density.name).apply()
            }
    
    fun mostrarPantallaPrincipalLambda117(prefs: SharedPreferences, activity: MainActivity, group: RadioGroup, checkedId: Int) {
                // Any checked id other than the left or right buttons is stored as CENTER.
                val position = when (checkedId) {
                    R.id.rbBurbujaIzquierda -> BubblePosition.LEFT
                    R.id.rbBurbujaDerecha -> BubblePosition.RIGHT
                    else -> BubblePosition.CENTER
                }
                prefs.edit().putString("burbujaPosicion", position.name).apply()
                // The bubble service is started again only if the current promotion session is
                // active. Otherwise only the preference changes.
                if (activity.promotionSessionStore.current()?.active == true) {
                    GongBubbleService.start(activity)
                }
            }
    
    fun mostrarPantallaPrincipalLambda118(prefs: SharedPreferences, button: CompoundButton, checked: Boolean) {
                prefs.edit().putBoolean("burbujaMostrarTurbo", checked).apply()
            }
    
        /**
         * Converts dp to pixels, truncating the result. For example, with density 2.75, 18 dp
         * gives 49.5, which becomes 49 px.
         */
        private fun mostrarPantallaPrincipalDp(density: Float, value: Int): Int =
            (value * density).toInt()
    
        private fun mostrarPantallaPrincipalActualizarResumenBarriosConfianza(
            txtBarriosConfianzaResumen: TextView,
            barriosConfianza: Set<String>,
            zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot>
        ) {
            txtBarriosConfianzaResumen.text = if (barriosConfianza.isEmpty()) {
                "Ningún barrio seleccionado"
            } else {
                // Only active catalog zones whose id is in the set are counted. Ids that are
                // unknown or inactive are left out of both the count and the sample.
                val zonasSeleccionadas = zoneCatalog.element.zones
                    .filter { it.active && barriosConfianza.contains(it.id) }
                    .map { it.displayName }
                val muestra = zonasSeleccionadas.take(2).joinToString(" · ")
                // With 5 matching zones this gives "5 seleccionado(s) · A · B +3". With 2 zones
                // there is no "+N" suffix.
                val restantes = zonasSeleccionadas.size - minOf(zonasSeleccionadas.size, 2)
                "${zonasSeleccionadas.size} seleccionado(s)" +
                    if (restantes > 0) " · $muestra +$restantes" else " · $muestra"
            }
        }
    
        fun mostrarPantallaPrincipalLambda142(barriosConfianza: Set<String>, activity: MainActivity, zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot>, density: Float, prefs: SharedPreferences, txtBarriosConfianzaResumen: TextView, it: View) {
            // Checkbox edits go to this copy, so cancelling leaves barriosConfianza untouched. The
            // save handler receives both sets.
            val barriosBorrador = barriosConfianza.toMutableSet()
            val contenido = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    mostrarPantallaPrincipalDp(density, 18),
                    mostrarPantallaPrincipalDp(density, 16),
                    mostrarPantallaPrincipalDp(density, 18),
                    mostrarPantallaPrincipalDp(density, 8)
                )
                setBackgroundResource(R.drawable.panel_parametros)
            }
    
            contenido.addView(TextView(activity).apply {
                text = "Barrios de confianza"
                setTextColor(Color.WHITE)
                textSize = 20f
                setTypeface(null, Typeface.BOLD)
            })
            contenido.addView(TextView(activity).apply {
                text = "Podés elegir uno o varios barrios o zonas."
                setTextColor(Color.LTGRAY)
                textSize = 12f
                setPadding(
                    0,
                    mostrarPantallaPrincipalDp(density, 3),
                    0,
                    mostrarPantallaPrincipalDp(density, 10)
                )
            })
    
            val buscador = EditText(activity).apply {
                hint = "Buscar barrio o zona..."
                setHintTextColor(Color.LTGRAY)
                setTextColor(Color.WHITE)
                textSize = 14f
                isSingleLine = true
                setPadding(mostrarPantallaPrincipalDp(density, 12), 0, mostrarPantallaPrincipalDp(density, 12), 0)
                setBackgroundResource(R.drawable.panel_parametros)
            }
            contenido.addView(
                buscador,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    mostrarPantallaPrincipalDp(density, 46)
                )
            )
    
            val regionesActivas = zoneCatalog.element.regions.filter { it.active }
            // "ALL" means no region filter. It is also the value used when the spinner position
            // has no matching region.
            var regionSeleccionada = "ALL"
            val selectorRegion = Spinner(activity).apply {
                adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("Todas las zonas") + regionesActivas.map { it.displayName }
                )
                setPadding(
                    mostrarPantallaPrincipalDp(density, 8),
                    0,
                    mostrarPantallaPrincipalDp(density, 8),
                    0
                )
            }
            contenido.addView(
                selectorRegion,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    mostrarPantallaPrincipalDp(density, 44)
                ).apply {
                    topMargin = mostrarPantallaPrincipalDp(density, 8)
                }
            )
    
            val grilla = GridLayout(activity).apply {
                columnCount = 2
                useDefaultMargins = false
            }
            val scroll = ScrollView(activity).apply {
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
                    mostrarPantallaPrincipalDp(density, 360)
                ).apply {
                    topMargin = mostrarPantallaPrincipalDp(density, 10)
                }
            )
    
            fun renderizarBarrios(filtro: String) {
                // The grid is rebuilt from scratch on every search or region change. Each checkbox
                // state is read from barriosBorrador, so selections survive filtering.
                grilla.removeAllViews()
                zoneCatalog.element.zones
                    .filter { zona ->
                        zona.active &&
                            (filtro.isBlank() ||
                                zona.displayName.contains(filtro, ignoreCase = true) ||
                                zona.aliases.any { it.contains(filtro, ignoreCase = true) }) &&
                            (regionSeleccionada == "ALL" || zona.regionId == regionSeleccionada)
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
                                // The check mark is removed, so only the background drawable
                                // reflects the checked state.
                                buttonDrawable = null
                                background = activity.getDrawable(R.drawable.selector_mode)
                                setPadding(
                                    mostrarPantallaPrincipalDp(density, 8),
                                    0,
                                    mostrarPantallaPrincipalDp(density, 8),
                                    0
                                )
                                isChecked = barriosBorrador.contains(zona.id)
                                setOnCheckedChangeListener { _, checked ->
                                    if (checked) barriosBorrador.add(zona.id) else barriosBorrador.remove(zona.id)
                                }
                            },
                            GridLayout.LayoutParams(
                                GridLayout.spec(index / 2),
                                GridLayout.spec(index % 2, 1f)
                            ).apply {
                                width = 0
                                height = mostrarPantallaPrincipalDp(density, 46)
                                setMargins(
                                    0,
                                    mostrarPantallaPrincipalDp(density, 3),
                                    if (index % 2 == 0) mostrarPantallaPrincipalDp(density, 5) else 0,
                                    mostrarPantallaPrincipalDp(density, 3)
                                )
                            }
                        )
                    }
            }
    
            // A Spinner usually reports its initial selection once it is laid out. That triggers a
            // second render, which is harmless because rendering only rebuilds the grid.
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
                    // A null Editable is treated as an empty filter, which shows every active zone
                    // in the selected region.
                    renderizarBarrios(s?.toString().orEmpty())
                }
            })
            // The grid is filled right away so the dialog opens with the full list.
            renderizarBarrios("")
    
            val dialogo = AlertDialog.Builder(activity)
                .setView(contenido)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("GUARDAR", null)
                .create()
    
            dialogo.setOnShowListener {
                // getButton is called inside the show listener because the dialog's buttons are
                // not created before the dialog is shown.
                dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    mostrarPantallaPrincipalLambda142Lambda141Lambda140(barriosConfianza, barriosBorrador, prefs, dialogo, txtBarriosConfianzaResumen, zoneCatalog, it)
                }
                // The window background is made transparent so that panel_parametros on contenido
                // is the visible background.
                dialogo.window?.setBackgroundDrawableResource(android.R.color.transparent)
            }
            dialogo.show()
        }
    
}
