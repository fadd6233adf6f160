/*
 * Refreshes the promotion summary on every keystroke in either the trips or the minutes field by
 * passing both fields and the summary view to MainActivity.renderParameterSummary; the before and
 * after callbacks do nothing.
 */
package com.example.choferpro

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

internal class ConfigurarPromocionesParameterWatcher(
    private val trips: EditText,
    private val minutes: EditText,
    private val parameterSummary: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        MainActivity.renderParameterSummary(trips, minutes, parameterSummary)
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
