/*
 * Renders the editable body of a session-brief dialog, reading and writing caller-owned
 * MutableState values directly, so edits reach the caller without callbacks. The scene picker
 * appears only when not editing. The six brief fields appear only when the selected scene has
 * liveAdvice set; otherwise a single note replaces them.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every value lives in the MutableState objects passed in, which the
 * caller creates and later reads.
 */
internal class SessionBriefDialogBody(
    private val editing: Boolean,
    private val selectedScene: MutableState<RecordingScene>,
    private val topic: MutableState<String>,
    private val background: MutableState<String>,
    private val purpose: MutableState<String>,
    private val outcome: MutableState<String>,
    private val direction: MutableState<String>,
    private val people: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Capping the height at 420dp and scrolling keeps all six fields reachable inside a dialog
        // on short screens.
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // While editing an existing session the scene is fixed, so the selector and its label
            // are left out.
            if (!editing) {
                Text("选择场景", style = MaterialTheme.typography.labelLarge)
                SceneSelector(selectedScene.value, true, Modifier.fillMaxWidth()) { selectedScene.value = it }
            }
            // Reading selectedScene.value here means that picking another scene recomposes the
            // column and shows or hides the fields.
            if (selectedScene.value.liveAdvice) {
                Text(if (editing) "修改后用于本次后续建议和提问。" else "背景与目标可选填，也可跳过。")
                // Each field truncates with take, so a 250-character paste into the topic keeps
                // only its first 200 characters. The limits are 200 for topic, 1200 for
                // background, 800 for direction, and 400 for purpose, outcome and people.
                OutlinedTextField(topic.value, { topic.value = it.take(200) }, label = { Text("会话主题") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    background.value,
                    { background.value = it.take(1200) },
                    label = { Text("背景材料") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(purpose.value, { purpose.value = it.take(400) }, label = { Text("出席目的") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(outcome.value, { outcome.value = it.take(400) }, label = { Text("期望成果") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    direction.value,
                    { direction.value = it.take(800) },
                    label = { Text("会议方向") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(people.value, { people.value = it.take(400) }, label = { Text("关键人物") }, modifier = Modifier.fillMaxWidth())
            } else {
                // Shown for scenes without liveAdvice, where no brief is collected.
                Text("录音笔仅转写并保存文字。")
            }
        }
    }
}
