/*
 * Shows the live transcript, or a placeholder meaning it is waiting for speech transcription while
 * the text is empty or only whitespace.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RecorderTranscriptContent(private val transcript: String) {
    @Composable
    fun Content() {
        Text(transcript.ifBlank { "等待语音转写。" })
    }
}
