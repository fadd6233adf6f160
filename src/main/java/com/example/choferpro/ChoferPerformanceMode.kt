/*
 * The two performance modes that choose which timing set is used.
 */
package com.example.choferpro

internal enum class ChoferPerformanceMode {
    NORMAL,
    EQUIPOS_MODESTOS
}
