/*
 * The reasons evaluate gives for committing or skipping a request.
 */
package com.example.choferpro

enum class PublicationDecisionReason {
    COMMIT,
    SUPPRESSED_DUPLICATE,
    STALE_SESSION,
    INVALID_APPEARANCE,
    NON_PUBLISHABLE,
}
