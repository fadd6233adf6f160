/*
 * Bubble placement options; the config and the preference store default to CENTER.
 */
package com.example.choferpro

enum class BubblePosition { LEFT, CENTER, RIGHT }
