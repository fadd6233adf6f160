/*
 * Keeps a single offline grace record in SharedPreferences: the uid and device key from the last
 * complete remote validation, when it happened, and an optional validUntil.
 * guardarValidacionRemotaCompleta writes it, obtener hands it back only when both uid and device
 * key match the caller's, and invalidar clears it for its owner. There is only one record at a
 * time, so saving for a different uid replaces the previous one.
 */
package com.example.choferpro

import android.content.SharedPreferences

class EntitlementGraceStore(
    private val preferences: SharedPreferences
) {
    fun guardarValidacionRemotaCompleta(
        uid: String,
        deviceKey: String,
        validUntilMillis: Long?,
        ahoraMillis: Long
    ): Boolean {
        if (uid.isBlank() || !OfflineGracePolicy.esDeviceKeyValido(deviceKey) || ahoraMillis <= 0L) {
            return false
        }
        // All values go through one editor, so a later read sees them together; apply() commits in
        // memory at once and writes to disk asynchronously.
        val editor = preferences.edit()
            .putString(CLAVE_UID, uid)
            .putString(CLAVE_DEVICE_KEY, deviceKey)
            .putLong(CLAVE_ULTIMO_ACTIVE, ahoraMillis)
        // A null expiry removes the key instead of storing a sentinel, so a stale value from an
        // earlier save cannot survive.
        if (validUntilMillis == null) {
            editor.remove(CLAVE_VALID_UNTIL)
        } else {
            editor.putLong(CLAVE_VALID_UNTIL, validUntilMillis)
        }
        editor.apply()
        return true
    }

    fun obtener(uid: String, deviceKey: String): OfflineGraceRecord? {
        if (uid.isBlank() || !OfflineGracePolicy.esDeviceKeyValido(deviceKey)) {
            return null
        }
        val uidGuardado = preferences.getString(CLAVE_UID, null) ?: return null
        val deviceKeyGuardado = preferences.getString(CLAVE_DEVICE_KEY, null) ?: return null
        if (uidGuardado != uid || deviceKeyGuardado != deviceKey) {
            return null
        }
        // contains() separates "no expiry" (null) from a stored value; the 0L default is only a
        // formality when the key exists.
        val validUntil = if (preferences.contains(CLAVE_VALID_UNTIL)) {
            preferences.getLong(CLAVE_VALID_UNTIL, 0L)
        } else {
            null
        }
        return OfflineGraceRecord(
            uid = uidGuardado,
            deviceKey = deviceKeyGuardado,
            lastRemoteActiveAtMillis = preferences.getLong(CLAVE_ULTIMO_ACTIVE, 0L),
            validUntilMillis = validUntil
        )
    }

    fun invalidar(uid: String) {
        // Only the uid that owns the record can clear it; any other uid leaves it untouched.
        if (preferences.getString(CLAVE_UID, null) == uid) {
            preferences.edit()
                .remove(CLAVE_UID)
                .remove(CLAVE_DEVICE_KEY)
                .remove(CLAVE_ULTIMO_ACTIVE)
                .remove(CLAVE_VALID_UNTIL)
                .apply()
        }
    }

    private companion object {
        const val CLAVE_UID = "entitlement_grace_uid"
        const val CLAVE_DEVICE_KEY = "entitlement_grace_device_key"
        const val CLAVE_ULTIMO_ACTIVE = "entitlement_grace_last_remote_active"
        const val CLAVE_VALID_UNTIL = "entitlement_grace_valid_until"
    }
}
