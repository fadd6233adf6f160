/*
 * Shows an offer bubble in a view that is managed by the WindowManager and updates it in place.
 * All of present's work is posted to the handler. There it checks the commit through the consume
 * callback, moves and resizes the window from the model's density and position, and restyles every
 * child view from the model's text and colors. Then it records the commit's economic signature,
 * reports an event and may schedule an auto-hide. The methods hide, restoreIfVisible and remove
 * share three fields: the visible flag, that signature and the pending hide task.
 */
package com.example.choferpro

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * onEvent receives an event name and a detail string. Window placement is applied only when the
 * view's layoutParams are WindowManager.LayoutParams; otherwise that step is skipped.
 */
class OverlayPresenter(
    private val view: View,
    private val windowManager: WindowManager,
    private val handler: Handler,
    private val background: Drawable,
    private val onEvent: (String, String) -> Unit
) {
    /**
     * Pending auto-hide task. Each accepted present cancels it, and remove cancels it too. In
     * visualFirst mode it holds an empty task that is never posted.
     */
    private var hideRunnable: Runnable? = null
    /**
     * Economic signature of the last accepted commit. hide() leaves it set, and only remove()
     * clears it.
     */
    private var signature: String? = null
    private var visible = false

    data class Model(
        val action: String,
        val actionBackground: String,
        val price: String,
        val perHour: String,
        val perHourColor: String,
        val perKm: String,
        val perKmColor: String,
        val hourIndicatorColor: String,
        val kmIndicatorColor: String,
        val summary: String,
        val summaryColor: String,
        val priceColor: String,
        val showPtp: Boolean = false,
        val didiMetrics: String? = null,
        val destinationZoneText: String? = null,
        val destinationZoneColor: String = "#B8C0C4",
        val bubbleDensity: BubbleDensity = BubbleDensity.FULL,
        val bubblePosition: BubblePosition = BubblePosition.CENTER
    )

    /**
     * Both the flag and the view's real visibility must agree, so a view hidden by other code
     * reads as not visible.
     */
    fun isVisible(): Boolean = visible && view.visibility == View.VISIBLE

    fun present(
        commit: PublicationCommit,
        model: Model,
        consume: (PublicationCommit) -> Boolean,
        visualFirst: Boolean,
        canHide: () -> Boolean = { true },
        onShown: (Boolean) -> Unit = {},
        onHidden: () -> Unit = {}
    ) {
        // consume runs when the posted block executes, not when present is called, so the commit
        // is judged against the state at that later moment.
        handler.post {
            // A rejected commit returns before any change, so the current bubble and its pending
            // timer stay as they were.
            if (!consume(commit)) {
                onEvent("PUBLICATION_COMMIT_REJECTED", "reason=STALE_SESSION")
                return@post
            }
            // Read before visible is set further down, so the event and onShown can tell an update
            // apart from a first show.
            val alreadyVisible = visible
            // Stops the previous offer's timer from hiding the content that is about to be drawn.
            hideRunnable?.let(handler::removeCallbacks)

            val scale = view.resources.displayMetrics.density
            // compact covers both COMPACT and MINIMAL; minimal covers MINIMAL only.
            val compact = model.bubbleDensity != BubbleDensity.FULL
            val minimal = model.bubbleDensity == BubbleDensity.MINIMAL
            // Lift the bubble slightly when the PTP metrics line is shown
            val didiClearance = if (model.showPtp) (8f * scale).toInt() else 0
            (view.layoutParams as? WindowManager.LayoutParams)?.let { params ->
                params.gravity = when (model.bubblePosition) {
                    BubblePosition.LEFT -> Gravity.TOP or Gravity.START
                    BubblePosition.RIGHT -> Gravity.TOP or Gravity.END
                    BubblePosition.CENTER -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
                }
                // LEFT and RIGHT are inset 16dp from their edge; CENTER needs no offset.
                params.x = if (model.bubblePosition == BubblePosition.CENTER) {
                    0
                } else {
                    (16f * scale).toInt()
                }
                val horizontalMargin = (32f * scale).toInt()
                val screenWidth = view.resources.displayMetrics.widthPixels
                val desiredWidth = when (model.bubbleDensity) {
                    BubbleDensity.FULL -> (280f * scale).toInt()
                    BubbleDensity.COMPACT -> (230f * scale).toInt()
                    BubbleDensity.MINIMAL -> (184f * scale).toInt()
                }
                // Width is capped so the bubble keeps a 32dp margin. Example: density 2 and a
                // 480px screen give FULL 560px against a cap of 480-64=416, so the width is 416px.
                params.width = desiredWidth.coerceAtMost(screenWidth - horizontalMargin)
                // The base offset of 120 is in raw pixels and not scaled. With PTP shown at
                // density 2 the clearance is 16, so y=104.
                params.y = 120 - didiClearance
                // Requires the view to be attached to windowManager.
                windowManager.updateViewLayout(view, params)
            }

            view.findViewById<LinearLayout>(R.id.bubbleRoot).apply {
                val padding = (if (minimal) 10f * scale else 16f * scale).toInt()
                setPadding(padding, padding, padding, padding)
            }

            view.findViewById<LinearLayout>(R.id.metricsRow).apply {
                // Compact densities stack the per-hour and per-km metrics vertically.
                orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            }
            (view.findViewById<LinearLayout>(R.id.metricHourRow).layoutParams as LinearLayout.LayoutParams).let { params ->
                params.marginStart = if (compact) 0 else (8f * scale).toInt()
                // Side-by-side layout uses an 8dp start margin for the hour row; the stacked
                // layout uses a 4dp top margin instead.
                params.topMargin = if (compact) (4f * scale).toInt() else 0
                // Assigning the params back makes the view lay out again with the changed margins.
                view.findViewById<LinearLayout>(R.id.metricHourRow).layoutParams = params
            }
            // CENTER keeps the content start-aligned; only RIGHT aligns it to the end.
            val overlayGravity = when (model.bubblePosition) {
                BubblePosition.LEFT,
                BubblePosition.CENTER -> Gravity.START
                BubblePosition.RIGHT -> Gravity.END
            }
            view.findViewById<LinearLayout>(R.id.bubbleRoot).gravity = overlayGravity
            view.findViewById<View>(R.id.overlayFiducial).let { fiducial ->
                (fiducial.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.START
                // Setting the same params object again requests a new layout after the gravity
                // change.
                fiducial.layoutParams = fiducial.layoutParams
            }
            view.findViewById<LinearLayout>(R.id.metricsRow).gravity = overlayGravity

            view.findViewById<TextView>(R.id.txtRenglon1).apply {
                text = model.action
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    // Color.parseColor throws IllegalArgumentException on a malformed color
                    // string, and this happens inside the posted block. The same holds for every
                    // color field.
                    setColor(Color.parseColor(model.actionBackground))
                    cornerRadius = view.resources.displayMetrics.density * 20f
                }
            }
            view.findViewById<TextView>(R.id.txtRenglon2).apply {
                text = model.price
                setTextColor(Color.parseColor(model.priceColor))
                gravity = overlayGravity
            }
            view.findViewById<TextView>(R.id.txtPorHora).apply {
                text = model.perHour
                setTextColor(Color.parseColor(model.perHourColor))
                gravity = overlayGravity
            }
            view.findViewById<TextView>(R.id.indicadorPorHora)
                .setTextColor(Color.parseColor(model.hourIndicatorColor))
            view.findViewById<TextView>(R.id.txtPorKm).apply {
                text = model.perKm
                setTextColor(Color.parseColor(model.perKmColor))
                gravity = overlayGravity
            }
            view.findViewById<TextView>(R.id.indicadorPorKm)
                .setTextColor(Color.parseColor(model.kmIndicatorColor))
            view.findViewById<TextView>(R.id.txtRenglon4).apply {
                text = model.summary
                setTextColor(Color.parseColor(model.summaryColor))
                gravity = overlayGravity
            }
            // The metrics label is hidden on every present.
            view.findViewById<TextView>(R.id.txtEtiquetaMetricas).visibility = View.GONE
            view.findViewById<TextView>(R.id.txtMetricasDidi).apply {
                // The PTP metrics line appears only when showPtp is set, didiMetrics is non-null
                // and the density is FULL.
                visibility = if (model.showPtp && model.didiMetrics != null && !compact) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                text = model.didiMetrics ?: ""
                gravity = overlayGravity
            }
            // The first separator is always shown. The second separator and the summary line are
            // dropped in MINIMAL.
            view.findViewById<View>(R.id.separadorPtpUno).visibility = View.VISIBLE
            view.findViewById<View>(R.id.separadorPtpDos).visibility =
                if (minimal) View.GONE else View.VISIBLE
            view.findViewById<TextView>(R.id.txtRenglon4).visibility =
                if (minimal) View.GONE else View.VISIBLE

            view.findViewById<TextView>(R.id.txtZonaDestino).apply {
                // A null, empty or whitespace-only zone text hides the chip.
                visibility = if (model.destinationZoneText.isNullOrBlank()) View.GONE else View.VISIBLE
                text = model.destinationZoneText ?: ""
                val zoneColor = Color.parseColor(model.destinationZoneColor)
                setTextColor(zoneColor)
                // Translucent fill and stroke tinted with the zone color
                background = GradientDrawable().apply {
                    // Fill uses alpha 48 of 255 and the stroke uses alpha 180, both with the zone
                    // color's RGB, so the chip stays readable over the bubble.
                    setColor(Color.argb(48, Color.red(zoneColor), Color.green(zoneColor), Color.blue(zoneColor)))
                    setStroke(
                        (1f * scale).toInt(),
                        Color.argb(180, Color.red(zoneColor), Color.green(zoneColor), Color.blue(zoneColor))
                    )
                    cornerRadius = scale * 16f
                }
                setPadding(
                    (12f * scale).toInt(),
                    (4f * scale).toInt(),
                    (12f * scale).toInt(),
                    (4f * scale).toInt()
                )
                minHeight = (28f * scale).toInt()
                // The textSize property sets the size in sp.
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                val params = layoutParams as LinearLayout.LayoutParams
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                params.topMargin = (6f * scale).toInt()
                layoutParams = params
                gravity = overlayGravity
            }

            // The constructor's drawable is applied again on every present.
            view.background = background
            view.visibility = View.VISIBLE
            visible = true
            // Stored so that a later timer can check whether its own offer is still the one on
            // screen.
            signature = commit.economicSignature
            onEvent(
                if (alreadyVisible) "BUBBLE_UPDATED" else "BUBBLE_SHOWN",
                commit.economicSignature
            )
            // onShown receives true when existing content was replaced and false on a first show.
            onShown(alreadyVisible)

            if (visualFirst) {
                // No auto-hide: the bubble stays until hidden explicitly
                hideRunnable = Runnable { }
            } else {
                // Auto-hide after 9 seconds if the same offer is still shown
                val timeout = Runnable {
                    // Hides only if the bubble is still visible, no newer commit has changed the
                    // signature, and canHide allows it. If canHide refuses, the bubble stays and
                    // no new timer is scheduled.
                    if (visible && signature == commit.economicSignature && canHide()) {
                        hide()
                        onEvent("BUBBLE_HIDDEN", "reason=TIMER")
                        onHidden()
                    }
                    // Cleared whether or not the hide happened.
                    hideRunnable = null
                }
                // Fires 9,000 ms after this present.
                handler.postDelayed(timeout, 9_000L)
                hideRunnable = timeout
            }
        }
    }

    /**
     * Runs on the caller's thread, not through the handler. It keeps the signature and any pending
     * timer.
     */
    fun hide() {
        view.visibility = View.GONE
        visible = false
    }

    /**
     * Posting orders this after present blocks already queued, so a present already queued when
     * this is called cannot bring the chip back.
     */
    fun clearDestinationZone() {
        handler.post {
            view.findViewById<View?>(R.id.txtZonaDestino)?.visibility = View.GONE
        }
    }

    /**
     * Depends only on signature, so a bubble hidden by the timer or by hide() comes back with its
     * last content. After remove() it does not come back.
     */
    fun restoreIfVisible() {
        if (signature != null) {
            view.visibility = View.VISIBLE
            visible = true
        }
    }

    /**
     * Detaches the view and resets all shared state, so a later restoreIfVisible does nothing.
     */
    fun remove() {
        hideRunnable?.let(handler::removeCallbacks)
        hideRunnable = null
        // runCatching swallows any exception thrown by removeView.
        if (view.parent != null) runCatching { windowManager.removeView(view) }
        visible = false
        signature = null
    }
}
