/*
 * Five overlay visibility states, separating requested from composed visibility, plus an unclear
 * case.
 */
package com.example.choferpro

enum class OverlayVisualState { REQUESTED_VISIBLE, REQUESTED_HIDDEN, COMPOSED_VISIBLE, COMPOSED_HIDDEN, AMBIGUOUS }
