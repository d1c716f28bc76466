/*
 * Renders text saying ending saves all transcript, advice and Q&A, while pausing resumes later.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val EndSessionText: @Composable () -> Unit = {
    Text("结束后保存本次全部已识别文字、建议与问答。暂时离开可选择暂停，之后继续同一次会话。")
}
