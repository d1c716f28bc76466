/*
 * Holds one RowScope composable rendering the label “生成总结” (generate summary).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val GenerateSummaryLabel: @Composable RowScope.() -> Unit = {
    Text("生成总结")
}
