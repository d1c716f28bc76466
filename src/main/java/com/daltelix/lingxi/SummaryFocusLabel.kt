/*
 * Renders the label “本次身份与整理重点（可选）” (this session's role and summary focus, optional).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SummaryFocusLabel: @Composable () -> Unit = {
    Text("本次身份与整理重点（可选）")
}
