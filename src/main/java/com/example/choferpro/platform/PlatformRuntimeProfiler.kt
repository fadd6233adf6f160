/*
 * Builds a PlatformEnvironment from the running device. Build supplies the SDK and identity
 * fields, application info the target SDK, and Settings the overlay and accessibility state.
 * Projection consent and session flags cannot be read here, so callers pass them in.
 */
package com.example.choferpro.platform

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.example.choferpro.ChoferAccessibilityService

object PlatformRuntimeProfiler {
    fun snapshot(
        context: Context,
        projectionConsentGranted: Boolean,
        projectionSessionActive: Boolean
    ): PlatformEnvironment {
        return PlatformEnvironment(
            runtimeSdk = Build.VERSION.SDK_INT,
            targetSdk = context.applicationInfo.targetSdkVersion,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            mediaProjectionConsentGranted = projectionConsentGranted,
            mediaProjectionSessionActive = projectionSessionActive,
            accessibilityEnabled = isChoferAccessibilityEnabled(context),
            overlayAllowed = Settings.canDrawOverlays(context)
        )
    }

    private fun isChoferAccessibilityEnabled(context: Context): Boolean {
        // A missing setting reads as 0, so when the global accessibility switch is off or absent,
        // the service list is never consulted.
        val enabled = Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
        if (enabled != 1) return false

        // Entries are compared as components, so the short and the full form both match.
        val expected = ComponentName(context, ChoferAccessibilityService::class.java)
        // A null list becomes empty, which splits into one blank entry. Entries that fail to parse
        // unflatten to null and never equal the expected component.
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        return raw.split(':').any { ComponentName.unflattenFromString(it) == expected }
    }
}
