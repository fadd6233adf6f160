/*
 * Checks that the operation tab's controls write ChoferProPrefs and show the same values again
 * after the activity is recreated. Covered are the platform, per-km and per-hour fares with their
 * validation, the calculation mode, the bubble layout, the performance mode and the
 * trusted-neighbourhood dialog. Radio buttons are clicked and the looper idled. Text fields are
 * either left to their delayed autosave or made to lose focus.
 */
package com.example.choferpro

import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.example.choferpro.Phone.text
import com.example.choferpro.Phone.visible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OperationTabTest {

    @Before
    fun setUp() = Phone.reset()

    @After
    fun tearDown() = Phone.finish()

    private fun MainActivity.prefs() = getSharedPreferences("ChoferProPrefs", Context.MODE_PRIVATE)

    /**
     * performClick runs the button's listener as a tap would; idling lets saves and visibility
     * changes posted to the main looper finish.
     */
    private fun MainActivity.check(id: Int) {
        findViewById<RadioButton>(id).performClick()
        Phone.idle()
    }

    /**
     * Sets the text, then calls the field's focus listener with hasFocus false, the path that runs
     * when the user leaves the field.
     */
    private fun EditText.typeAndLeave(text: String) {
        setText(text)
        onFocusChangeListener.onFocusChange(this, false)
    }

    @Test
    fun platformIsSavedAndShownAgainAfterRecreate() {
        val controller = Phone.mainShell()
        controller.get().check(R.id.rbPlataformaUber)
        assertEquals("UBER", controller.get().prefs().getString(DriverPlatformSelection.PREF_KEY, null))
        // recreate destroys and rebuilds the activity, so the checked button must be restored as
        // after a configuration change.
        val again = controller.recreate().get()
        Phone.idle()
        assertTrue(again.findViewById<RadioButton>(R.id.rbPlataformaUber).isChecked)
    }

    @Test
    fun faresAutosaveValidValuesAndRestoreTheLastValidOnFocusLoss() {
        val activity = Phone.mainShell().get()
        val minima = activity.findViewById<EditText>(R.id.etTarifaMinima)
        minima.setText("850")
        // Typing alone saves after a delay; 600 ms of looper time is enough for the pending save
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("850", activity.prefs().getString("tarifaMinima", null))

        // A comma decimal is not a valid per-km fare. On leaving, the field returns to the last
        // valid 850 and the preference keeps it.
        minima.typeAndLeave("12,5")
        assertEquals("850", minima.text.toString())
        assertEquals("850", activity.prefs().getString("tarifaMinima", null))

        // The hourly fare accepts a dot decimal and is saved as typed when the field loses focus.
        activity.findViewById<EditText>(R.id.etHoraDeseada).typeAndLeave("21000.5")
        assertEquals("21000.5", activity.prefs().getString("horaDeseada", null))
        val turbo = activity.findViewById<EditText>(R.id.etMinutosTurbo)
        // Turbo minutes take whole numbers only: 7.5 leaves no key at all, while 7 is saved after
        // the same wait.
        turbo.setText("7.5")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(activity.prefs().contains("minutosTurbo"))
        turbo.setText("7")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("7", activity.prefs().getString("minutosTurbo", null))
    }

    @Test
    fun hourModeSwitchesValuesHelpAndTitle() {
        val controller = Phone.mainShell()
        val activity = controller.get()
        // Per-km mode is what a fresh install shows.
        assertEquals("REFERENCIA (POR KM)", activity.text(R.id.txtTituloReferencia))
        activity.check(R.id.rbModoHora)
        assertTrue(activity.visible(R.id.contenedorValoresHora))
        assertFalse(activity.visible(R.id.contenedorValoresKm))
        assertEquals("REFERENCIA (POR HORA)", activity.text(R.id.txtTituloReferencia))
        assertEquals("HORA", activity.prefs().getString("modoCalculo", null))
        // The hourly minimum field shows 15000 on a fresh install, though no hourly fare was
        // typed.
        assertEquals("15000", activity.text(R.id.etHoraMinima))
    }

    @Test
    fun bubbleSettingsAndPerformanceModeAreSaved() {
        val controller = Phone.mainShell()
        val activity = controller.get()
        activity.check(R.id.rbBurbujaMinima)
        activity.check(R.id.rbBurbujaDerecha)
        // The checkbox click is not idled on its own; the next check idles for both.
        activity.findViewById<CheckBox>(R.id.cbBurbujaMostrarTurbo).performClick()
        activity.check(R.id.rbRendimientoModesto)
        val config = BubblePresentationConfigStore.read(activity.prefs())
        assertEquals(BubbleDensity.MINIMAL, config.density)
        assertEquals(BubblePosition.RIGHT, config.position)
        assertEquals(ChoferPerformanceMode.EQUIPOS_MODESTOS, ChoferPerformanceProfile.load(activity))

        val again = controller.recreate().get()
        Phone.idle()
        assertTrue(again.findViewById<RadioButton>(R.id.rbBurbujaMinima).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.rbRendimientoModesto).isChecked)
    }

    @Test
    fun trustedZonesDialogSearchesSavesAndSummarises() {
        val activity = Phone.mainShell().get()
        assertEquals("Ningún barrio seleccionado", activity.text(R.id.txtBarriosConfianzaResumen))
        activity.findViewById<android.view.View>(R.id.btnSeleccionarBarrios).performClick()
        Phone.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val views = Phone.views(dialog.window!!.decorView)
        // Before any search, the dialog lists one checkbox per CabaNeighborhood entry.
        assertEquals(CabaNeighborhood.entries.size, views.filterIsInstance<CheckBox>().size)

        // A lower-case search narrows the list to the one matching neighbourhood. The dialog's
        // views are walked again to see the rebuilt list.
        views.filterIsInstance<EditText>().single().setText("palermo")
        Phone.idle()
        val found = Phone.views(dialog.window!!.decorView).filterIsInstance<CheckBox>()
        assertEquals(listOf("Palermo"), found.map { it.text.toString() })
        found.single().isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Phone.idle()

        // The choice is stored as the entry's upper-case name, while the summary shows the count
        // and the display name.
        assertEquals(setOf("PALERMO"), activity.prefs().getStringSet("destinosBarriosConfianza", null))
        assertEquals("1 seleccionado(s) · Palermo", activity.text(R.id.txtBarriosConfianzaResumen))
    }

    @Test
    fun captureStatusStartsStopped() {
        val activity = Phone.mainShell().get()
        // Capture is stopped when the shell first opens, so the system button offers to start it.
        assertEquals("INICIAR", activity.text(R.id.btnSistema))
        assertEquals("ChoferPro detenido", activity.text(R.id.txtEstadoSistema))
    }
}
