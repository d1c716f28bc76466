/*
 * Holds the split between the upper transcript pane and the lower assistant pane as weights, which
 * become pixel heights. drag works on those heights and then renormalises through valid, so the
 * weights it returns sum to one.
 */
package com.daltelix.lingxi

data class PaneLayout(
    val transcript: Float = 0.5f,
    val assistant: Float = 0.5f
) {
    fun weights(): List<Float> = listOf(transcript, assistant)

    fun valid(): PaneLayout {
        // Non-finite or non-positive weights reset to the even split.
        if (weights().any { !it.isFinite() || it <= 0f }) return PaneLayout()
        val total = weights().sum()
        if (!total.isFinite()) return PaneLayout()
        return PaneLayout(transcript / total, assistant / total)
    }

    // Upper pane keeps at least 64, lower pane at least 256 of a minimum total of 320.
    fun heights(availableHeight: Float): List<Float> {
        val total = availableHeight.coerceAtLeast(320f)
        val upper = (valid().transcript * total).coerceIn(64f, total - 256f)
        return listOf(upper, total - upper)
    }

    fun drag(delta: Float, available: Float): PaneLayout {
        val heights = heights(available)
        val upper = (heights[0] + delta).coerceIn(64f, heights.sum() - 256f)
        return PaneLayout(upper, heights.sum() - upper).valid()
    }
}
