/*
 * Shows a hint chosen first by whether asking is possible, then by whether recording is active.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun DraftHintContent(canAsk: Boolean, active: Boolean) {
  Text(
    when {
      canAsk -> "输入想问军师的问题"
      active -> "继续录音后可提问"
      else -> "开始录音后可提问"
    }
  )
}
