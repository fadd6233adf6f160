/*
 * Kinds of intent action that MediaProjectionSessionPolicy.classify can return.
 */
package com.example.choferpro

internal enum class MediaProjectionIntentKind {
    SESSION_BOOTSTRAP,
    OPERATIONAL_EVENT,
    UNKNOWN,
}
