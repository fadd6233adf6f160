/*
 * Turns a spinner selection into a region id, stores it in the shared reference, and re-renders
 * the zone grid with the search field's current text through MainActivity.renderizarBarrios.
 */
package com.example.choferpro

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridLayout

import kotlin.jvm.internal.Ref

/**
 * Filtra la grilla cuando cambia la región.
 */
internal class MostrarPantallaPrincipalRegionListener(
    private val regionSeleccionada: Ref.ObjectRef<String>,
    private val regionesActivas: List<DestinationRegionDefinition>,
    private val buscador: EditText,
    private val grilla: GridLayout,
    private val zoneCatalog: Ref.ObjectRef<DestinationZoneCatalogSnapshot?>,
    private val mainActivity: MainActivity,
    private val barriosBorrador: MutableSet<String>,
    private val density: Float,
) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    /**
     * Position 0 means all regions, and position n reads regionesActivas[n - 1]: position 2
     * selects the second active region, and a position past the end of the list falls back to
     * "ALL".
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Convierte la posición visual en `regionId`
        // estable antes de renderizar.
        regionSeleccionada.element = position.
            takeIf { it != 0 }?.
            let { regionesActivas.getOrNull(it - 1)?.id } ?: "ALL"
        // Any other holder of this same regionSeleccionada reference sees the new id on its next
        // render.
        mainActivity.renderizarBarrios(
            grilla = grilla,
            zoneCatalog = zoneCatalog,
            regionSeleccionada = regionSeleccionada,
            activity = mainActivity,
            barriosBorrador = barriosBorrador,
            density = density,
            textoBusqueda = buscador.text?.toString().orEmpty(),
        )
    }
}
