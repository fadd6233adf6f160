/*
 * Five technical error categories, ending with a generic OTHER.
 */
package com.example.choferpro

enum class CallableTechnicalCode {
    UNAVAILABLE,
    DEADLINE_EXCEEDED,
    CANCELLED,
    INTERNAL,
    OTHER
}
