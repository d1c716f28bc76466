/*
 * Holds one RowScope composable rendering the label “重试恢复” (retry recovery).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RetryRecoveryLabel: @Composable RowScope.() -> Unit = {
    Text("重试恢复")
}
