/*
 * Shows the focus-field hint followed by a live character counter measured against
 * RecordingSummaryRequest.MAX_FOCUS_CHARS.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FocusHintText(focus: MutableState<String>) {
    Text(
        "可说明关心的话题或输出要求，不填则按模板与实际内容整理。${focus.value.length}/${RecordingSummaryRequest.MAX_FOCUS_CHARS}",
    )
}
