/*
 * Start button of the recording template dialog. On click it turns the three shared state strings
 * into a template, a normalized focus text and an output format, then passes them to onStart.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RecordingTemplateDialogButton(
    private val onStart: (RecordingSummaryTemplate, String, SummaryOutputFormat) -> Unit,
    private val selectedId: MutableState<String>,
    private val focus: MutableState<String>,
    private val formatId: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The states are read inside onClick, so the values at the moment of the tap are used, not
        // those from composition.
        TextButton(
            onClick = {
                onStart(
                    RecordingSummaryTemplate.fromId(selectedId.value),
                    RecordingSummaryRequest.normalizeFocus(focus.value),
                    SummaryOutputFormat.fromId(formatId.value),
                )
            },
            content = { Text("开始录音") },
        )
    }
}
