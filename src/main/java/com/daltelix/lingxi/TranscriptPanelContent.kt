/*
 * Places the live transcript inside AutoFollowHistory with a full-size modifier and the value 6,
 * keyed on the transcript text.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.TranscriptPanelContent(transcript: String) {
  AutoFollowHistory(transcript, Modifier.fillMaxSize(), 6) {
    // ifBlank shows the placeholder for empty or whitespace-only transcripts, and
    // SelectionContainer makes the text selectable.
    SelectionContainer { Text(transcript.ifBlank { "等待现场语音转写。" }) }
  }
}
