/*
 * Renders the live session panel: a history area with the saved timeline and the current draft, a
 * status row with cancel or retry actions, and a pair of chips that switch between asking a
 * follow-up and viewing the session brief. The input text and mode live in MutableState objects
 * shared with the caller, so edits made here are visible there. Cancelling and retrying go to
 * RecordingService with the given context, questions go to onAsk, and brief editing goes to
 * onEditBrief.
 */
package com.daltelix.lingxi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The plain values are fixed for each instance, while inputMode and input are MutableState, so
 * changes written here reach whoever created them.
 */
internal class LivePanelContent(
    private val timeline: List<SessionTimelineItem>,
    private val draft: String,
    private val brief: SessionBrief,
    private val onEditBrief: () -> Unit,
    private val active: Boolean,
    private val chatState: String,
    private val busy: Boolean,
    private val canAsk: Boolean,
    private val context: Context,
    private val inputMode: MutableState<String>,
    private val input: MutableState<String>,
    private val onAsk: (String) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The pair of item count and draft text differs whenever an item is added or the draft
            // changes. weight(1f) gives the history all height left over by the rows below, so
            // those rows keep their size.
            AutoFollowHistory(
                contentVersion = timeline.size to draft,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                2,
            ) {
                // The saved items are drawn as labelled text, the live draft after them.
                TimelineContent(timeline, draft)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets a long status shrink to one ellipsized line and still leave room
                // for the action button.
                Text(
                    chatState,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Busy wins: cancel is shown even if chatState matches a retry status. Retry
                // appears only when asking is allowed and chatState equals one of the three exact
                // strings; any other wording shows no button.
                if (busy) {
                    TextButton(onClick = { RecordingService.cancelAnswer(context) }) { Text("取消") }
                } else if (
                    canAsk &&
                    chatState in setOf(
                        "已停止回答",
                        "暂时无法取得模型回答，可稍后重试",
                        "模型服务繁忙或额度受限，请稍后重试",
                    )
                ) {
                    TextButton(onClick = { RecordingService.retryAnswer(context) }) { Text("重试") }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Mode is a plain string. A value other than "question" or "background" selects
                // neither chip but still shows the question row, since only "background" is tested
                // below.
                FilterChip(
                    selected = inputMode.value == "question",
                    onClick = { inputMode.value = "question" },
                    label = { Text("追问") },
                )
                FilterChip(
                    selected = inputMode.value == "background",
                    onClick = { inputMode.value = "background" },
                    label = { Text("背景") },
                )
            }
            if (inputMode.value == "background") {
                // A blank brief shows a fixed prompt in place of empty text.
                Text(
                    brief.asText().ifBlank { "还未填写本次背景与目标" },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The brief can be edited only while the session is active.
                OutlinedButton(
                    onClick = onEditBrief,
                    enabled = active,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("编辑背景与目标") }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // take(2_000) cuts longer input, for example a 2,500-character paste keeps its
                    // first 2,000 characters.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it.take(2_000) },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                        singleLine = true,
                        placeholder = {
                            Text(
                                when {
                                    // Order matters: a session that can ask gets the prompt first.
                                    // An active session that cannot ask falls to the second case,
                                    // and an inactive one to the last.
                                    canAsk -> "输入追问"
                                    active -> "后台回答进行中"
                                    else -> "启动录音后可追问"
                                },
                            )
                        },
                    )
                    // The button is disabled while busy, when asking is not allowed, or when the
                    // text is blank. Because of that, trim always leaves non-empty text for onAsk.
                    // The field is cleared after sending.
                    IconButton(
                        onClick = {
                            onAsk(input.value.trim())
                            input.value = ""
                        },
                        enabled = canAsk && !busy && input.value.isNotBlank(),
                    ) { Text("↑") }
                }
            }
            // Leaves a small gap below the input row.
            Spacer(Modifier.height(4.dp))
        }
    }
}
