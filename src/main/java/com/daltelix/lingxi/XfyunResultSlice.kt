package com.daltelix.lingxi

/** 讯飞结果中的最小解析单元。 */
data class XfyunResultSlice(
    val sequence: Int?,
    val mode: String?,
    val replaceStart: Int?,
    val replaceEnd: Int?,
    val text: String,
)
