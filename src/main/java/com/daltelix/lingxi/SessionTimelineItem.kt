/*
 * One timeline row: a sequence number for ordering, a label, and text.
 */
package com.daltelix.lingxi

data class SessionTimelineItem(
    val sequence: Long,
    val label: String,
    val text: String
)
