package com.daltelix.lingxi

import androidx.compose.runtime.MutableState

internal class AutoFollowHistoryCheck(
    private val followLatest: MutableState<Boolean>,
) : (Triple<Boolean, Int, Int>) -> Unit {
    /**
     * Only active scrolling updates the flag; when scrolling stops, the last choice is kept.
     */
    override fun invoke(value: Triple<Boolean, Int, Int>) {
        val (scrolling, firstVisibleItem, totalItems) = value
        if (!scrolling) return
        // Keep following the latest entries only while close to the end
        followLatest.value = totalItems - firstVisibleItem <= 48
    }
}
