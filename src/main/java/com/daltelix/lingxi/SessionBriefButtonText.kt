/*
 * Button caption that shows save-background wording while editing and start-recording wording
 * otherwise.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SessionBriefButtonText(editing: Boolean) {
    Text(if (editing) "保存背景" else "开始录音")
}
