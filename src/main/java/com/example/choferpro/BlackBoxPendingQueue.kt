/*
 * Holds text lines in memory under two caps, line count and total UTF-8 bytes. A line that would
 * break either cap is rejected and counted in droppedCount. Drain returns the lines in insertion
 * order and resets the byte total.
 */
package com.example.choferpro

import java.util.ArrayDeque

internal class BlackBoxPendingQueue(
    private val maxEvents: Int,
    private val maxBytes: Int
) {
    private val entries = ArrayDeque<String>()
    private var bytes = 0
    var droppedCount: Long = 0L
        private set

    fun offer(line: String): Boolean {
        val lineBytes = line.toByteArray(Charsets.UTF_8).size
        if (entries.size >= maxEvents || bytes + lineBytes > maxBytes) {
            droppedCount++
            return false
        }
        entries.addLast(line)
        bytes += lineBytes
        return true
    }

    fun drain(): List<String> =
        buildList {
            while (entries.isNotEmpty()) add(entries.removeFirst())
            bytes = 0
        }
}
