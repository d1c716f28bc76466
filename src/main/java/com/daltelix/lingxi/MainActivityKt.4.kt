package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// State accessors used by the scene selector.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIndex(state: MutableIntState): Int = state.intValue

@Composable
private fun RecorderScreen(
    modifier: Modifier,
    isRecording: Boolean,
    saving: Boolean,
    statusText: String,
    transcript: String,
    hasTranscript: Boolean,
    summaryBusy: Boolean,
    summaryHint: String,
    onSummary: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Pause is checked only while recording, so a pause flag left over after stopping still
        // shows the idle title.
        Text(
            if (isRecording && RecordingService.isPaused()) "已暂停" else if (isRecording) "录音中" else "录音笔",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            if (statusText.isBlank()) "准备开始" else statusText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("先保存完整转写，需要时再选择模板生成总结。", style = MaterialTheme.typography.bodySmall)
        SectionHeader("转写")
        // weight(1f) gives the transcript card all leftover height, keeping the controls below it
        // on screen.
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The transcript text is the version key, so every change to it counts as new content
            // to follow.
            AutoFollowHistory(
                contentVersion = transcript,
                modifier = Modifier.fillMaxSize(),
                content = { Text(transcript) },
            )
        }

        // Summary is offered only when recording and saving are both done and a transcript exists.
        // While busy the button is disabled, so a second request cannot start.
        if (!isRecording && !saving && hasTranscript) {
            Button(onClick = onSummary, modifier = Modifier.fillMaxWidth(), enabled = !summaryBusy) {
                Text(if (summaryBusy) "正在生成总结…" else "生成总结")
            }
        }
        if (summaryHint.isNotBlank()) {
            Text(summaryHint, style = MaterialTheme.typography.bodySmall)
        }
        // Cancel appears only while a summary is running.
        if (summaryBusy) {
            TextButton(onClick = onCancel) { Text("停止总结") }
        }
    }
}
