package com.example.choferpro

/**
 * Default snapshotOrigin of RichAccessibilityProfile; MARKER_DRIVEN is the other value.
 */
const val EVENT_DRIVEN = "EVENT_DRIVEN"
const val MARKER_DRIVEN = "MARKER_DRIVEN"
