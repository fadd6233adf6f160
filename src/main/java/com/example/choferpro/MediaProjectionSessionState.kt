/*
 * Lifecycle stages of a screen-capture session, from none through ended.
 */
package com.example.choferpro

enum class MediaProjectionSessionState {
    NO_SESSION,
    SESSION_STARTING_AUTHORIZED,
    SESSION_ACTIVE,
    SESSION_ENDED,
}
