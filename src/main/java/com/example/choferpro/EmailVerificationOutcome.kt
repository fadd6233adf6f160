/*
 * Models the four results that requesting or confirming an email verification code can report to
 * callers.
 */
package com.example.choferpro

sealed class EmailVerificationOutcome {

    data class CodeSent(val expiresAtMillis: Long) : EmailVerificationOutcome()

    data object Verified : EmailVerificationOutcome()

    data class Rejected(val code: String?) : EmailVerificationOutcome()

    data class TechnicalFailure(val type: String) : EmailVerificationOutcome()
}
