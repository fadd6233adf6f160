/*
 * Shows a floating overlay bubble for an active GONG promotion session. It reads the session from
 * PromotionSessionStore and shows completed and target trips, the time left and a minutes-per-trip
 * budget. It lets the driver mark a trip accepted, mark it finished, or undo the last mark. Each
 * of the three button actions calls the store, then compares the session before and after to see
 * whether the store applied the change. On success it records telemetry; on refusal it shows a
 * toast; either way it re-renders. A main-looper handler re-renders once a second while the bubble
 * is visible, and start and stop reach onStartCommand as SHOW and HIDE intents.
 */
package com.example.choferpro

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.example.choferpro.promotions.PromotionHistoryStore
import com.example.choferpro.promotions.PromotionSessionStore
import com.example.choferpro.promotions.PromotionTelemetryStore
import com.example.choferpro.promotions.domain.PromotionMode
import java.time.Instant
import java.util.Locale

class GongBubbleService : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var bubble: View
    private lateinit var bubbleParams: WindowManager.LayoutParams
    /**
     * Flipped by tapping the bubble body; when true, render hides the state text and both buttons,
     * leaving only the progress and budget lines.
     */
    private var collapsed = false
    private val countdownHandler = Handler(Looper.getMainLooper())
    private val countdownRunnable = object : Runnable {
        override fun run() {
            render()
            // The loop reschedules only while visible, so once render hides the bubble for lack of
            // an active GONG session, ticking stops until onStartCommand runs it again.
            if (::bubble.isInitialized && bubble.visibility == View.VISIBLE) {
                countdownHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Lazy, so each store is built from applicationContext on first use instead of during
     * construction.
     */
    private val sessions by lazy { PromotionSessionStore(applicationContext) }
    private val telemetry by lazy { PromotionTelemetryStore(applicationContext) }
    private val history by lazy { PromotionHistoryStore(applicationContext) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        bubble = LayoutInflater.from(this).inflate(R.layout.layout_gong_bubble, null)
        bubble.background = GradientDrawable().apply {
            setColor(Color.parseColor("#073744"))
            setStroke(2, Color.parseColor("#72E9FF"))
            cornerRadius = resources.displayMetrics.density * 18f
        }
        // TYPE_APPLICATION_OVERLAY draws the bubble above other apps, and FLAG_NOT_FOCUSABLE keeps
        // key input with the app underneath while the bubble still takes touches.
        bubbleParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // Runs before addView so the first layout already uses the pinned position; the bubble has
        // no parent yet, so no updateViewLayout is attempted.
        aplicarPosicionSuperiorIzquierda()
        // If the overlay cannot be added, the service stops and returns from onCreate before any
        // listener or the tick is set up.
        runCatching { windowManager.addView(bubble, bubbleParams) }.onFailure {
            stopSelf(); return
        }
        bubble.findViewById<Button>(R.id.btnGongBubbleAction).setOnClickListener { toggleTrip() }
        bubble.findViewById<Button>(R.id.btnGongBubbleUndo).setOnClickListener { undoLast() }
        bubble.setOnClickListener {
            collapsed = !collapsed
            render()
        }
        render()
        // Starts the once-a-second render loop.
        countdownHandler.post(countdownRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_HIDE -> {
                hide()
                // The bubble is hidden first; onDestroy then removes it from the window.
                stopSelf()
            }
            else -> {
                // The tick ends while the bubble is hidden, so a session that starts later restarts it.
                countdownHandler.removeCallbacks(countdownRunnable)
                // Removing pending callbacks before running the tick directly keeps a single
                // chain, instead of two chains each rendering every second.
                countdownRunnable.run()
            }
        }
        // After a kill the system may restart the service with a null intent, which falls through
        // to the tick.
        return START_STICKY
    }

    private fun toggleTrip() {
        // A null session counts as having no open trip, so acceptTrip runs and reports the
        // refusal.
        val hasOpenTrip = sessions.current()?.trips?.any { it.finishedAt == null } == true
        if (hasOpenTrip) finishTrip() else acceptTrip()
    }

    private fun acceptTrip() {
        val before = sessions.current()
        val updated = sessions.recordGongAccepted()
        // Success is read from acceptedTrips rising; a missing session before or after, or an
        // unchanged count, is treated as a refusal.
        if (before == null || updated == null || updated.acceptedTrips <= before.acceptedTrips) {
            Toast.makeText(this, "No se puede aceptar otro viaje en esta sesión", Toast.LENGTH_SHORT).show()
            render(); return
        }
        telemetry.record(updated.id, "GONG_TRIP_ACCEPTED", mapOf(
            "accepted_trips" to updated.acceptedTrips,
            "completed_trips" to updated.completedTrips,
            "target_trips" to updated.targetTrips,
            "evidence" to "USER_CONFIRMED"
        ))
        render()
    }

    private fun finishTrip() {
        val before = sessions.current()
        val updated = sessions.recordGongFinished()
        // Success here is read from completedTrips rising.
        if (before == null || updated == null || updated.completedTrips <= before.completedTrips) {
            Toast.makeText(this, "No hay un viaje pendiente para finalizar", Toast.LENGTH_SHORT).show()
            render(); return
        }
        telemetry.record(updated.id, "GONG_TRIP_FINISHED", mapOf(
            "accepted_trips" to updated.acceptedTrips,
            "completed_trips" to updated.completedTrips,
            "target_trips" to updated.targetTrips,
            "evidence" to "USER_CONFIRMED"
        ))
        // Runs on every successful finish once completions reach the target, so the history entry
        // is upserted rather than added each time.
        if (updated.completedTrips >= updated.targetTrips) history.upsert(updated, "OBJETIVO COMPLETADO")
        render()
    }

    private fun undoLast() {
        val before = sessions.current()
        val updated = sessions.undoLastGongEvent()
        // Undo counts as done only when the trips list got shorter.
        if (before == null || updated == null || updated.trips.size >= before.trips.size) {
            Toast.makeText(this, "No hay un registro para deshacer", Toast.LENGTH_SHORT).show()
            render(); return
        }
        telemetry.record(updated.id, "GONG_LAST_EVENT_UNDONE", mapOf(
            "accepted_trips" to updated.acceptedTrips,
            "completed_trips" to updated.completedTrips,
            "evidence" to "USER_CORRECTION"
        ))
        render()
    }

    private fun render() {
        if (!::bubble.isInitialized) return
        val session = sessions.current()
        // Hiding here also ends the tick loop, because countdownRunnable reschedules only when the
        // bubble is visible.
        if (session == null || !session.active || session.mode != PromotionMode.GONG) {
            bubble.visibility = View.GONE
            return
        }
        aplicarPosicionSuperiorIzquierda()
        bubble.visibility = View.VISIBLE
        val openTrips = session.trips.count { it.finishedAt == null }
        // Seconds to the deadline, clamped to 0 once it has passed.
        val remaining = (session.deadline.epochSecond - Instant.now().epochSecond).coerceAtLeast(0L)
        // 45 s shows "45", while 125 s shows "2 min" because the division is by integers.
        val remainingText = if (remaining < 60) "$remaining" else "${remaining / 60} min"
        bubble.findViewById<TextView>(R.id.txtGongBubbleProgress)
            .text = "${session.completedTrips}/${session.targetTrips} viajes · $remainingText"
        val missing = (session.targetTrips - session.completedTrips).coerceAtLeast(0)
        bubble.findViewById<TextView>(R.id.txtGongBubbleBudget).text = if (missing == 0) "Presupuesto cumplido" else {
            // With 1800 s left and 3 trips missing, this gives 1800 / 60 / 3 = 10.0 min per trip;
            // after the deadline it shows 0.0.
            val minutesPerTrip = remaining.toDouble() / 60.0 / missing
            "Presupuesto: ${"%.1f".format(Locale.getDefault(), minutesPerTrip)} min/viaje"
        }
        bubble.findViewById<TextView>(R.id.txtGongBubbleState).text = when {
            session.completedTrips >= session.targetTrips -> "Objetivo completado"
            openTrips > 0 -> "Viaje en curso · tocá para expandir"
            else -> "Listo para registrar el próximo viaje"
        }
        val button = bubble.findViewById<Button>(R.id.btnGongBubbleAction)
        button.text = if (openTrips > 0) "FINALICÉ VIAJE" else "ACEPTÉ VIAJE"
        button.background = getDrawable(if (openTrips > 0) R.drawable.selector_didi else R.drawable.selector_uber)
        // Finishing is always allowed while a trip is open; accepting needs fewer accepts than the
        // target and a deadline still ahead.
        button.isEnabled = if (openTrips > 0) true else session.acceptedTrips < session.targetTrips && Instant.now().isBefore(session.deadline)
        // Undo is offered whenever any trip has been recorded.
        bubble.findViewById<Button>(R.id.btnGongBubbleUndo).isEnabled = session.trips.isNotEmpty()
        bubble.findViewById<TextView>(R.id.txtGongBubbleState).visibility = if (collapsed) View.GONE else View.VISIBLE
        bubble.findViewById<Button>(R.id.btnGongBubbleAction).visibility = if (collapsed) View.GONE else View.VISIBLE
        bubble.findViewById<Button>(R.id.btnGongBubbleUndo).visibility = if (collapsed) View.GONE else View.VISIBLE
    }

    private fun hide() {
        if (::bubble.isInitialized) bubble.visibility = View.GONE
    }

    /**
     * Pins the bubble to the top-start corner: x is 12 dp converted to pixels, while y is 120 raw
     * pixels with no density scaling.
     */
    private fun aplicarPosicionSuperiorIzquierda() {
        // Skips calls made before onCreate has built the layout params.
        if (!::bubbleParams.isInitialized) return
        val density = resources.displayMetrics.density
        bubbleParams.gravity = Gravity.TOP or Gravity.START
        bubbleParams.x = (12f * density).toInt()
        bubbleParams.y = 120
        // The layout is updated only when the bubble is attached to the window.
        if (bubble.parent != null) runCatching { windowManager.updateViewLayout(bubble, bubbleParams) }
    }

    override fun onDestroy() {
        // Stops the tick first so that no render is queued after the service is gone.
        countdownHandler.removeCallbacks(countdownRunnable)
        // The view is removed only if it was attached, so a failed addView in onCreate leaves
        // nothing to remove.
        if (::bubble.isInitialized && ::windowManager.isInitialized && bubble.parent != null) runCatching { windowManager.removeView(bubble) }
        super.onDestroy()
    }

    companion object {
        /**
         * No branch matches SHOW itself; it reaches the else branch of onStartCommand and restarts
         * the tick.
         */
        private const val ACTION_SHOW = "date.choferpro.nextlab.lab.GONG_BUBBLE_SHOW"
        private const val ACTION_HIDE = "date.choferpro.nextlab.lab.GONG_BUBBLE_HIDE"

        fun start(context: Context) {
            context.startService(Intent(context, GongBubbleService::class.java).setAction(ACTION_SHOW))
        }

        fun stop(context: Context) {
            // Hiding is sent through startService rather than stopService, so the service handles
            // the HIDE branch and then stops itself.
            context.startService(Intent(context, GongBubbleService::class.java).setAction(ACTION_HIDE))
        }
    }
}
