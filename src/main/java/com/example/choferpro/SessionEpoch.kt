/*
 * Wraps the coordinator's Long counter so an epoch has its own type.
 */
package com.example.choferpro

@JvmInline
value class SessionEpoch(val value: Long)
