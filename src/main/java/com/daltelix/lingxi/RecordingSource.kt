/*
 * Holds one recording file with its transcript, capture time, scene and topic.
 */
package com.daltelix.lingxi

import java.io.File

data class RecordingSource(
    val file: File,
    val transcript: String,
    val recordedAt: String,
    val scene: String = "录音笔",
    val topic: String = ""
)
