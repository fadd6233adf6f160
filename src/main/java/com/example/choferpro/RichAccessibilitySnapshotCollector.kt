package com.example.choferpro

import android.graphics.Rect
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Copies an accessibility tree into a RichAccessibilitySnapshot for the rich accessibility lab.
 * Every root handed in belongs to the collector from then on, and it recycles it.
 */
internal class RichAccessibilitySnapshotCollector {
    private var nextSnapshotId = 0L

    class AttemptTransaction(val outcome: String, val observedPackage: String?)

    class CaptureTransaction(val snapshot: RichAccessibilitySnapshot, val profile: RichAccessibilityProfile)

    fun captureMarkerAttempt(
        marker: RichA11yLabMarker,
        root: AccessibilityNodeInfo?,
        rootQueryDurationNs: Long,
        acceptedMonotonicMs: Long,
        observerStartedNs: Long,
        activeRootPackage: String?
    ): AttemptTransaction {
        val observedPackage = try {
            root?.packageName?.toString() ?: activeRootPackage
        } finally {
            root?.recycle()
        }
        return AttemptTransaction(RichA11yLabSnapshotRootPolicy.classify(root != null, observedPackage), observedPackage)
    }

    /** Null when the tree could not be read. */
    fun captureMarkerDrivenProfiled(
        marker: RichA11yLabMarker,
        root: AccessibilityNodeInfo,
        rootQueryDurationNs: Long,
        activeRootPackage: String,
        acceptedMonotonicMs: Long,
        startedNs: Long
    ): CaptureTransaction? = try {
        val traversalStartedNs = System.nanoTime()
        val nodes = ArrayList<RichAccessibilitySnapshotNode>()
        copy(root, null, 0, nodes)
        val traversalNs = System.nanoTime() - traversalStartedNs
        val snapshotElapsedMs = SystemClock.elapsedRealtime()
        val snapshotId = ++nextSnapshotId
        val snapshot = RichAccessibilitySnapshot(snapshotId, MARKER_DRIVEN, activeRootPackage, nodes)
        val profile = RichAccessibilityProfile(
            snapshotId = snapshotId,
            nodeCount = nodes.size,
            sourceAcquireNs = rootQueryDurationNs,
            nodeTraversalTotalNs = traversalNs,
            nodeTextNs = 0L,
            nodeContentDescriptionNs = 0L,
            nodeViewIdNs = 0L,
            nodeParentNs = 0L,
            nodeChildrenNs = 0L,
            nodeBoundsNs = 0L,
            nodeFlagsNs = 0L,
            dataObjectCreationNs = 0L,
            observerCopyDurationNs = traversalNs,
            observerTotalDurationNs = System.nanoTime() - startedNs,
            callbackTotalDurationNs = null,
            snapshotOrigin = MARKER_DRIVEN,
            labRunId = marker.labRunId,
            sampleId = marker.sampleId,
            surfaceLabel = marker.surfaceLabel,
            markerElapsedRealtimeMs = marker.deviceElapsedRealtimeMs,
            snapshotElapsedRealtimeMs = snapshotElapsedMs,
            markerToSnapshotDeltaMs = snapshotElapsedMs - marker.deviceElapsedRealtimeMs,
        )
        CaptureTransaction(snapshot, profile)
    } catch (_: Exception) {
        null
    } finally {
        root.recycle()
    }

    private fun copy(node: AccessibilityNodeInfo, parentId: Int?, depth: Int, out: MutableList<RichAccessibilitySnapshotNode>) {
        val id = out.size
        val screen = Rect().also(node::getBoundsInScreen)
        val parent = Rect().also(node::getBoundsInParent)
        out += RichAccessibilitySnapshotNode(
            nodeId = id, parentNodeId = parentId, depth = depth,
            className = node.className?.toString(), text = node.text?.toString(),
            contentDescription = node.contentDescription?.toString(), viewIdResourceName = node.viewIdResourceName,
            boundsInScreen = screen.toShortString(), boundsInParent = parent.toShortString(),
            childCount = node.childCount, clickable = node.isClickable, focusable = node.isFocusable,
            focused = node.isFocused, selected = node.isSelected, enabled = node.isEnabled,
            visibleToUser = node.isVisibleToUser, scrollable = node.isScrollable, editable = node.isEditable,
            checkable = node.isCheckable, checked = node.isChecked,
        )
        for (index in 0 until node.childCount) {
            val child = node.getChild(index) ?: continue
            try {
                copy(child, id, depth + 1, out)
            } finally {
                child.recycle()
            }
        }
    }
}
