/*
 * Immutable value tying a meeting file to its title, timestamp and text.
 */
package com.daltelix.lingxi

import java.io.File
import java.util.Date

data class MeetingRecord(
    val file: File,
    val title: String,
    val modifiedAt: Date,
    val content: String,
)
