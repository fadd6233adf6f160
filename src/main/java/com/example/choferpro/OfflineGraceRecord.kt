/*
 * Snapshot of the last remote-active check that OfflineGracePolicy uses to grant offline grace.
 */
package com.example.choferpro

data class OfflineGraceRecord(
    val uid: String,
    val deviceKey: String,
    val lastRemoteActiveAtMillis: Long,
    val validUntilMillis: Long?
)
