package com.example.choferpro

/**
 * Navigation apps that drivers keep in front while DiDi shows its offers over them.
 */
object ExternalForegroundRecoveryPolicy {
    private val supportedNavigationPackages = setOf(
        "com.google.android.apps.maps",
        "com.waze",
    )

    fun isSupportedNavigationPackage(packageName: String?): Boolean =
        packageName in supportedNavigationPackages
}
