/*
 * Lists the short-lived Uber surfaces that a transient classifier can report.
 */
package com.example.choferpro

enum class UberTransientSurface {
    NONE,
    STILL_THERE_DISCONNECT_MODAL
}
