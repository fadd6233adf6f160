/*
 * Declares three surface states: CENTRO_LISTA, PROCESSABLE and UNKNOWN.
 */
package com.example.choferpro

enum class AppearanceSurfaceState { CENTRO_LISTA, PROCESSABLE, UNKNOWN }
