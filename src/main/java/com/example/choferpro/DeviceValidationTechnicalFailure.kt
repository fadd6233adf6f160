package com.example.choferpro

/**
 * Categories of technical failure a device validation call can end in.
 */
enum class DeviceValidationTechnicalFailure {
    NETWORK,
    INTERNAL,
    MALFORMED_RESPONSE,
    UNKNOWN,
}
