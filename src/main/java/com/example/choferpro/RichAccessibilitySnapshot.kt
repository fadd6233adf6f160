package com.example.choferpro

/**
 * Default snapshotOrigin of RichAccessibilityProfile; MARKER_DRIVEN is the other value.
 */
const val EVENT_DRIVEN = "EVENT_DRIVEN"
const val MARKER_DRIVEN = "MARKER_DRIVEN"

/**
 * A flat copy of an accessibility tree, taken for the rich accessibility lab.
 */
internal data class RichAccessibilitySnapshot(
    val snapshotId: Long,
    val snapshotOrigin: String,
    val packageName: String?,
    val nodes: List<RichAccessibilitySnapshotNode>
) {
    /** One line: the header fields, then each node as id:parent:class:"text". */
    fun serialize(): String = buildString {
        append("snapshotId=").append(snapshotId)
        append(" snapshotOrigin=").append(snapshotOrigin)
        append(" package=").append(packageName ?: "NA")
        append(" nodes=").append(nodes.size)
        nodes.forEach { node ->
            append(" [").append(node.nodeId).append(':').append(node.parentNodeId ?: -1)
            append(':').append(node.className ?: "NA")
            append(":\"").append(node.text.orEmpty().replace("\"", "'").replace('\n', ' ')).append("\"]")
        }
    }
}
