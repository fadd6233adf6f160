/*
 * Holds the timing measurements for one accessibility snapshot, in nanoseconds, plus optional
 * lab-marker context, and renders them as a single line of space-separated key=value pairs. By
 * default a profile is marked event-driven and has no lab fields. Every key appears in every line,
 * in a fixed order, and any null value prints as NA.
 */
package com.example.choferpro

/**
 * Timing profile of a rich accessibility snapshot.
 */
internal data class RichAccessibilityProfile(
    val snapshotId: Long,
    val nodeCount: Int,
    val sourceAcquireNs: Long,
    val nodeTraversalTotalNs: Long,
    val nodeTextNs: Long,
    val nodeContentDescriptionNs: Long,
    val nodeViewIdNs: Long,
    val nodeParentNs: Long,
    val nodeChildrenNs: Long,
    val nodeBoundsNs: Long,
    val nodeFlagsNs: Long,
    val dataObjectCreationNs: Long,
    val observerCopyDurationNs: Long,
    val observerTotalDurationNs: Long,
    val callbackTotalDurationNs: Long?,
    val snapshotOrigin: String = EVENT_DRIVEN,
    val labRunId: String? = null,
    val sampleId: String? = null,
    val surfaceLabel: String? = null,
    val markerElapsedRealtimeMs: Long? = null,
    val snapshotElapsedRealtimeMs: Long? = null,
    val markerToSnapshotDeltaMs: Long? = null,
) {
    /**
     * The capacity of 320 only presizes the builder; longer output still grows normally.
     */
    fun serialize(): String = buildString(320) {
        append("snapshotId=").append(snapshotId)
        append(" snapshotOrigin=").append(snapshotOrigin)
        // Null lab fields print as NA, so a profile with no labRunId yields "labRunId=NA" rather
        // than dropping the key.
        append(" labRunId=").append(labRunId ?: NA)
        append(" sampleId=").append(sampleId ?: NA)
        append(" surfaceLabel=").append(surfaceLabel ?: NA)
        append(" markerElapsedRealtimeMs=").append(markerElapsedRealtimeMs ?: NA)
        append(" snapshotElapsedRealtimeMs=").append(snapshotElapsedRealtimeMs ?: NA)
        // The delta is printed as stored, not recomputed from the two elapsed-realtime values
        // above.
        append(" markerToSnapshotDeltaMs=").append(markerToSnapshotDeltaMs ?: NA)
        // The key here is "nodes", not the property name nodeCount.
        append(" nodes=").append(nodeCount)
        append(" sourceAcquireNs=").append(sourceAcquireNs)
        append(" nodeTraversalTotalNs=").append(nodeTraversalTotalNs)
        append(" nodeTextNs=").append(nodeTextNs)
        append(" nodeContentDescriptionNs=").append(nodeContentDescriptionNs)
        append(" nodeViewIdNs=").append(nodeViewIdNs)
        append(" nodeParentNs=").append(nodeParentNs)
        append(" nodeChildrenNs=").append(nodeChildrenNs)
        append(" nodeBoundsNs=").append(nodeBoundsNs)
        append(" nodeFlagsNs=").append(nodeFlagsNs)
        append(" dataObjectCreationNs=").append(dataObjectCreationNs)
        append(" observerCopyDurationNs=").append(observerCopyDurationNs)
        append(" observerTotalDurationNs=").append(observerTotalDurationNs)
        append(" callbackTotalDurationNs=").append(callbackTotalDurationNs ?: NA)
    }
}

/**
 * This constant is private to this file, so it is visible only to serialize here.
 */
private const val NA = "NA"
