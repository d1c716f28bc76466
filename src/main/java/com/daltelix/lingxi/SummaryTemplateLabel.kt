/*
 * Holds one receiver-less composable rendering the label “总结模板” (summary template).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SummaryTemplateLabel: @Composable () -> Unit = {
    Text("总结模板")
}
