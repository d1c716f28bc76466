/*
 * Keeps the 40 most recent live timing entries behind a lock, evicting the oldest first.
 */
package com.daltelix.lingxi

object LiveDiagnostics {
    private val entries = ArrayDeque<LiveTiming>()

    @Synchronized
    fun record(entry: LiveTiming) {
        entries.addLast(entry)
        while (entries.size > 40) entries.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<LiveTiming> = entries.toList()
}
