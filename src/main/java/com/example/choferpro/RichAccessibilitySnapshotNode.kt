/*
 * Holds one flat record of a screen node: its own id, a nullable parent id, tree depth, text,
 * bounds as strings and boolean state flags.
 */
package com.example.choferpro

/**
 * As a data class, equal fields mean equal snapshots.
 */
data class RichAccessibilitySnapshotNode(
    val nodeId: Int,
    val parentNodeId: Int?,
    val depth: Int,
    val className: String?,
    val text: String?,
    val contentDescription: String?,
    val viewIdResourceName: String?,
    val boundsInScreen: String?,
    val boundsInParent: String?,
    val childCount: Int,
    val clickable: Boolean,
    val focusable: Boolean,
    val focused: Boolean,
    val selected: Boolean,
    val enabled: Boolean,
    val visibleToUser: Boolean,
    val scrollable: Boolean,
    val editable: Boolean,
    val checkable: Boolean,
    val checked: Boolean
)
