package com.example.choferpro

private const val B1_LICENSE_BYPASS = false

/**
 * File-private compile-time constant, visible only within MainActivity.kt.
 */
private const val PRIVACY_DISCLOSURE_VERSION = 1
