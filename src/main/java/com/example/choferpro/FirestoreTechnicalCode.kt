/*
 * Categories of Firestore failure: three named codes plus OTHER.
 */
package com.example.choferpro

internal enum class FirestoreTechnicalCode { UNAVAILABLE, DEADLINE_EXCEEDED, CANCELLED, OTHER }
