/*
 * Offer platforms the app recognises; UBER is the only one.
 */
package com.example.choferpro

enum class PlataformaOferta {
    UBER
}
