@file:JvmName("EvaluationTelemetrySnapshotKt")

package com.example.choferpro

// Devuelve null si el valor está vacío o es el marcador "NA".
internal fun String?.presentOrNull(): String? =
    takeUnless { it.isNullOrBlank() || it == "NA" }
