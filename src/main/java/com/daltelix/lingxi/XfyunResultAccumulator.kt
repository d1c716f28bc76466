/*
 * Merges parsed slices into one transcript kept in a sequence-sorted map; each apply may delete a
 * replaced key range, then stores or drops its own segment and returns the joined text.
 */
package com.daltelix.lingxi

import java.util.TreeMap

/** 按讯飞结果的 sn/rg 合并中间结果。 */
class XfyunResultAccumulator {
    private val segments = TreeMap<Int, String>()
    private var fallbackSequence = 0

    @Synchronized
    fun apply(slice: XfyunResultSlice): String {
        // A missing or negative sn takes one past the highest sequence seen, so after 4 comes 5.
        val sequence = slice.sequence?.takeIf { it >= 0 } ?: ++fallbackSequence
        fallbackSequence = maxOf(fallbackSequence, sequence)

        if (slice.mode == "rpl" && slice.replaceStart != null && slice.replaceEnd != null) {
            val start = minOf(slice.replaceStart, slice.replaceEnd)
            val end = maxOf(slice.replaceStart, slice.replaceEnd)
            // The range is inclusive and its ends may come in either order, so rg [3,1] removes
            // keys 1 to 3.
            segments.keys.removeAll { it in start..end }
        }

        if (slice.text.isNotEmpty()) {
            segments[sequence] = slice.text
        } else {
            segments.remove(sequence)
        }
        return snapshot()
    }

    @Synchronized
    fun snapshot(): String = segments.values.joinToString(separator = "")

    @Synchronized
    fun clear() {
        segments.clear()
        fallbackSequence = 0
    }
}
