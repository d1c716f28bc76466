/*
 * Timing and outcome of one live model request, recorded for diagnostics.
 */
package com.daltelix.lingxi

data class LiveTiming(
    val kind: String,
    val startedAtMs: Long,
    val firstTextMs: Long?,
    val totalMs: Long,
    val attempts: Int,
    val outcome: String,
)
