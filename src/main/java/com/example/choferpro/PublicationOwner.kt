/*
 * Which offer source owns a publication; this is part of the duplicate check.
 */
package com.example.choferpro

enum class PublicationOwner {
    DIDI,
    UBER,
}
