package com.example.choferpro

sealed class AccountDeletionOutcome {
    /**
     * Only returned when the function replies with status ACCOUNT_DELETED.
     */
    data object Deleted : AccountDeletionOutcome()

    /**
     * Error devuelto por la función; lleva el código de FirebaseFunctions si lo hay.
     */
    data class Rejected(val code: String?) : AccountDeletionOutcome()

    /**
     * Fallo técnico de invocación o respuesta malformada, identificado por su tipo.
     */
    data class TechnicalFailure(val type: String) : AccountDeletionOutcome()
}
