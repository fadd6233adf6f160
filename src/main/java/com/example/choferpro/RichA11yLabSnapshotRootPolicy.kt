package com.example.choferpro

/**
 * Classifies whether root is usable for a marker-driven snapshot of the given package.
 */
internal object RichA11yLabSnapshotRootPolicy {

    const val ROOT_AVAILABLE = "ROOT_AVAILABLE"
    const val ROOT_UNAVAILABLE = "ROOT_UNAVAILABLE"
    const val WRONG_PACKAGE = "MARKER_DRIVEN_WRONG_PACKAGE"

    const val DIDI_PACKAGE = "com.didiglobal.driver"

    /**
     * Root is checked first, so missing root hides a wrong package; a null packageName gives
     * WRONG_PACKAGE.
     */
    fun classify(rootAvailable: Boolean, packageName: String?): String = when {
        !rootAvailable -> ROOT_UNAVAILABLE
        packageName != DIDI_PACKAGE -> WRONG_PACKAGE
        else -> ROOT_AVAILABLE
    }
}
