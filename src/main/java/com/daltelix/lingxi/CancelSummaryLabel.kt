/*
 * Holds one RowScope composable rendering the label “取消总结” (cancel summary).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelSummaryLabel: @Composable RowScope.() -> Unit = {
    Text("取消总结")
}
