/*
 * Result of OwnOverlaySignature.classify: marker found, not found, or unclear.
 */
package com.example.choferpro

enum class OwnOverlayState { PRESENT, ABSENT, AMBIGUOUS }
