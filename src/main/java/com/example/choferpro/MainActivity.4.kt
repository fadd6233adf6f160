package com.example.choferpro

import android.app.AlertDialog
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.choferpro.promotions.domain.PromotionMode
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {
    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Reauthenticates with the account's password before deletion. The dialog itself deletes
     * nothing. Deletion starts only from the success listener.
     */
    private fun mostrarDialogoReautenticacionParaEliminacion(usuario: FirebaseUser) {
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
                if (clave.isBlank()) {
                    contrasena.error = "Ingresá tu contraseña"
                    return@setOnClickListener
                }
                // Disabling the button stops a second tap from sending another reauthentication
                // request while one is pending. The failure listener turns it back on.
                dialogo.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                val credencial =
                    EmailAuthProvider.getCredential(usuario.email!!, clave)
                usuario.reauthenticate(credencial)
                    .addOnSuccessListener {
                        // The dialog closes only after reauthentication succeeds. Deletion then
                        // runs with the button on the main screen as its progress indicator.
                        dialogo.dismiss()
                        ejecutarEliminacionDeCuenta()
                    }
                    .addOnFailureListener { error ->
                        Log.w(
                            "ChoferProAccount",
                            "Reautenticación rechazada para eliminación",
                            error,
                        )
                        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                            true
                        // Clears the rejected password so the next attempt starts from an empty
                        // field.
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
        val boton = findViewById<Button>(R.id.btnCuentaEliminarCuenta)
        // Disabled for as long as the deletion request is pending, so a second deletion cannot
        // start. Only the failure branch turns it back on.
        boton.isEnabled = false
        boton.text = "ELIMINANDO..."

        getAccountDeletionRepository().eliminar { resultado ->
            runOnUiThread {
                when (resultado) {
                    AccountDeletionOutcome.Deleted -> {
                        // Signs out only after the deletion is reported as done, then leaves for
                        // the identity screen.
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
        val dateFormatter = DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")
            .withZone(ZoneId.systemDefault())
        // This is a mutable holder shared by the toggle listener and the history renderer. It
        // starts as false, so at most five entries are shown at first.
        val showAllHistory = Ref.BooleanRef()

        modeGong.isChecked = true
        trips.setText("11")
        minutes.setText("210")

        modeReal.setOnCheckedChangeListener { _, checked ->
            if (checked) configurarPromocionesRenderModeHelp(modeHelp, modeReal)
        }
        modeGong.setOnCheckedChangeListener { _, checked ->
            if (checked) configurarPromocionesRenderModeHelp(modeHelp, modeReal)
        }
        configurarPromocionesRenderModeHelp(modeHelp, modeReal)
        // One watcher serves both fields and re-reads both on every change.
        val parameterWatcher = ParameterWatcher(trips, minutes, parameterSummary)

        trips.addTextChangedListener(parameterWatcher)
        minutes.addTextChangedListener(parameterWatcher)
        configurarPromocionesRenderParameterSummary(trips, minutes, parameterSummary)

        historyAll.setOnClickListener {
            showAllHistory.element = !showAllHistory.element
            configurarPromocionesRenderHistory(
                showAllHistory, historyContainer, historyAll, dateFormatter,
                modeReal, modeGong, trips, minutes,
            )
        }

        start.setOnClickListener {
            val target = trips.text.toString().toIntOrNull()
            val durationMinutes = minutes.text.toString().toIntOrNull()
            // `toIntOrNull` returns null for empty, non-numeric or out-of-range input such as
            // "99999999999". Together with the `<= 0` checks, only positive trip and minute counts
            // start a session.
            if (target == null || durationMinutes == null || target <= 0 || durationMinutes <= 0) {
                Toast.makeText(
                    this,
                    "Indicá cantidad de viajes y minutos válidos.",
                    Toast.LENGTH_SHORT,
                ).show()
                return@setOnClickListener
            }

            val record = PromotionSessionStore.createAwaitingFirstTrip(
                mode = if (modeReal.isChecked) PromotionMode.REAL else PromotionMode.GONG,
                targetTrips = target,
                durationMinutes = durationMinutes,
            )
            getPromotionSessionStore().startAwaitingFirstTrip(
                targetTrips = record.targetTrips,
                durationMinutes = record.durationMinutes,
                mode = record.mode,
            )
            // Only Gong mode uses the bubble. Starting a real promotion closes any chronometer
            // left over from a Gong session.
            if (record.mode == PromotionMode.GONG) {
                GongBubbleService.start(this)
            } else {
                GongBubbleService.cerrarCrono(this)
            }
            configurarPromocionesRender(
                this, status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes,
            )
        }

        gongTrip.setOnClickListener {
            // A null result means no promotion is in progress. The screen is still re-rendered so
            // it stops offering a session that no longer exists.
            val record = getPromotionSessionStore().recordTripAttempt()
            if (record == null) {
                Toast.makeText(this, "No hay una promoción en curso.", Toast.LENGTH_SHORT)
                    .show()
                configurarPromocionesRender(
                    this, status, gongTrip, start, dateFormatter, showAllHistory,
                    historyContainer, historyAll, modeReal, modeGong, trips, minutes,
                )
                return@setOnClickListener
            }

            if (record.active &&
                record.mode == PromotionMode.GONG &&
                record.completedTrips > 0
            ) {
                // The chronometer appears only when the first trip is recorded, not when the
                // session starts.
                if (record.completedTrips == 1) {
                    GongBubbleService.mostrarCrono(this)
                }
                Toast.makeText(
                    this,
                    "Viaje ${record.completedTrips}/${record.targetTrips} registrado.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            configurarPromocionesRender(
                this, status, gongTrip, start, dateFormatter, showAllHistory,
                historyContainer, historyAll, modeReal, modeGong, trips, minutes,
            )
        }

        // An active Gong session brings its bubble back when the screen is set up again.
        val record = getPromotionSessionStore().current()
        if (record?.active == true && getPromotionSessionStore().current()?.mode == PromotionMode.GONG) {
            GongBubbleService.start(this)
        }
        configurarPromocionesRender(
            this, status, gongTrip, start, dateFormatter, showAllHistory,
            historyContainer, historyAll, modeReal, modeGong, trips, minutes,
        )
    }

    private fun configurarPromocionesRenderModeHelp(
        modeHelp: TextView,
        modeReal: RadioButton,
    ) {
        modeHelp.text = if (modeReal.isChecked) {
            "Promoción real: seguí las condiciones oficiales.\n" +
                "El sistema no va a afirmar que un viaje cuenta si no tiene evidencia."
        } else {
            "Modo Gong: practicá con un desafío propio, sin premio de la plataforma.\n" +
                "Sirve para entrenar ritmo y selección de viajes."
        }
    }

    private fun configurarPromocionesRenderParameterSummary(
        trips: EditText,
        minutes: EditText,
        parameterSummary: TextView,
    ) {
        val target = trips.text.toString().toIntOrNull()
        val duration = minutes.text.toString().toIntOrNull()
        if (target == null || duration == null || target <= 0 || duration <= 0) {
            parameterSummary.text = "Indicá viajes y minutos para ver el resumen."
            return
        }
        // Splits the minutes into hours and minutes. For example, 210 gives "3 h 30 min", 180
        // gives "3 h" and 45 gives "45 min".
        val hours = duration / 60
        val remainingMinutes = duration % 60
        val durationLabel = when {
            hours > 0 && remainingMinutes > 0 -> "$hours h $remainingMinutes min"
            hours > 0 -> "$hours h"
            else -> "$remainingMinutes min"
        }
        // With the defaults this reads "11 viajes en 210 minutos = 11 viajes dentro de 3 h 30
        // min."
        parameterSummary.text = "$target viajes en $duration minutos = " +
                "$target viajes dentro de $durationLabel."
    }

    private fun configurarPromocionesRenderHistory(
        showAllHistory: Ref.BooleanRef,
        historyContainer: LinearLayout,
        historyAll: Button,
        dateFormatter: DateTimeFormatter,
        modeReal: RadioButton,
        modeGong: RadioButton,
        trips: EditText,
        minutes: EditText,
    ) {
        val history = getPromotionHistoryStore().list()
        // Collapsed mode shows only the first five entries in the order the store returns them.
        val visible = if (showAllHistory.element) history else history.take(5)
        // The container is rebuilt on every render, so toggling never duplicates cards.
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
                // Clamped at 0 in case `endedAt` precedes `startedAt`. Minutes are truncated, so
                // 125 s shows as 2 min.
                val usedSeconds = Duration.between(record.startedAt, record.endedAt).seconds.coerceAtLeast(0)
                val usedMinutes = usedSeconds / 60
                // The average is null when no trips are recorded, which avoids dividing by zero.
                // For example, 3600 s over 4 trips gives 15.0 min/viaje.
                val averageMinutes = if (record.completedTrips > 0) {
                    usedSeconds.toDouble() / record.completedTrips.toDouble() / 60.0
                } else {
                    null
                }
                val averageLabel = averageMinutes?.let {
                    // `Locale.US` keeps the decimal point fixed whatever the device locale.
                    String.format(Locale.US, "%.1f min/viaje", it)
                } ?: "sin viajes registrados"
                // Spare time is the deadline minus the last record, clamped at 0. For example, a
                // 210-minute session ending 190 minutes after start shows "20 min sobrantes".
                val result = if (record.completedTrips >= record.targetTrips) {
                    val deadline = record.startedAt.plusSeconds(record.durationMinutes * 60L)
                    val spareMinutes = Duration.between(record.endedAt, deadline)
                        .seconds.coerceAtLeast(0) / 60
                    "$spareMinutes min sobrantes"
                } else {
                    "faltan ${(record.targetTrips - record.completedTrips).coerceAtLeast(0)} viajes"
                }

                card.addView(TextView(this).apply {
                    text = "$modeLabel · ${record.completedTrips}/${record.targetTrips} viajes\n" +
                            "${dateFormatter.format(record.startedAt)} · ${record.status}\n" +
                            "$usedMinutes min utilizados · $averageLabel · $result"
                    setTextColor(Color.WHITE)
                    textSize = 14f
                })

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
                    setOnClickListener {
                        // The button label follows the detail's new visibility.
                        detail.visibility = if (detail.visibility == View.VISIBLE) {
                            View.GONE
                        } else View.VISIBLE
                        text = if (detail.visibility == View.VISIBLE) {
                            "OCULTAR DETALLE"
                        } else "VER DETALLE"
                    }
                })
                // Repeating a configuration is offered only for Gong sessions. It only fills the
                // form and does not start a session. Setting the fields fires the watcher, and
                // checking the Gong button fires its listener unless it was already checked, so
                // the summary and help text update.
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
        // The toggle is hidden when five or fewer entries exist, because collapsing would change
        // nothing.
        historyAll.visibility = if (history.size > 5) View.VISIBLE else View.GONE
        historyAll.text = if (showAllHistory.element) {
            "MOSTRAR ÚLTIMAS 5"
        } else "VER TODO"
    }

    /**
     * This is an inner class so it can call the activity's summary renderer. By the time
     * `onTextChanged` runs, the field already holds the new text.
     */
    private inner class ParameterWatcher(
        private val summaryTrips: EditText,
        private val summaryMinutes: EditText,
        private val parameterSummary: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            configurarPromocionesRenderParameterSummary(summaryTrips, summaryMinutes, parameterSummary)
        }
        override fun afterTextChanged(s: Editable?) = Unit
    }

}
