/*
 * Re-renders the trusted-zone grid whenever the search text changes, passing the typed text
 * together with the shared catalog, region and draft-selection references to
 * MainActivity.renderizarBarrios.
 */
package com.example.choferpro

import android.text.Editable
import android.text.TextWatcher
import android.widget.GridLayout

import kotlin.jvm.internal.Ref

/**
 * Filtra por texto dentro de la región seleccionada.
 */
internal class MostrarPantallaPrincipalBuscadorWatcher(
    private val grilla: GridLayout,
    private val zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot?>,
    private val regionSeleccionada: Ref.ObjectRef<String>,
    private val mainActivity: MainActivity,
    private val barriosBorrador: MutableSet<String>,
    private val density: Float,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * Rendering happens in onTextChanged, so it already sees the new text; a null sequence becomes
     * an empty search, which shows every zone in the region.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        mainActivity.renderizarBarrios(
            grilla = grilla,
            zoneCatalog = zoneCatalog,
            regionSeleccionada = regionSeleccionada,
            activity = mainActivity,
            barriosBorrador = barriosBorrador,
            density = density,
            textoBusqueda = s?.toString().orEmpty(),
        )
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
