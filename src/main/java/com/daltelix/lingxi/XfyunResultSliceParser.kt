/*
 * Turns one recognition result object into a slice: the first candidate word of each ws entry is
 * joined together, and sn, pgs and rg are copied for the accumulator's replace step.
 */
package com.daltelix.lingxi

import org.json.JSONObject

/** 解析讯飞动态修正所需字段，拼接每个 ws 的首个 cw 候选。 */
object XfyunResultSliceParser {
    fun parse(result: JSONObject): XfyunResultSlice {
        val textBuilder = StringBuilder()
        result.optJSONArray("ws")?.let { words ->
            for (index in 0 until words.length()) {
                // Entries that aren't objects or lack cw add no text.
                val word = words.optJSONObject(index) ?: continue
                val candidates = word.optJSONArray("cw") ?: continue
                if (candidates.length() > 0) {
                    textBuilder.append(candidates.optJSONObject(0)?.optString("w").orEmpty())
                }
            }
        }
        val range = result.optJSONArray("rg")
        // A blank pgs becomes null, and an rg with fewer than two elements leaves both bounds
        // null.
        return XfyunResultSlice(
            sequence = result.takeIf { it.has("sn") }?.optInt("sn"),
            mode = result.optString("pgs").takeIf { it.isNotBlank() },
            replaceStart = range?.takeIf { it.length() >= 2 }?.optInt(0),
            replaceEnd = range?.takeIf { it.length() >= 2 }?.optInt(1),
            text = textBuilder.toString(),
        )
    }
}
