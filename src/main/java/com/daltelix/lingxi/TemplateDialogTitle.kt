/*
 * Renders the dialog title “选择录音总结模板” (choose a recording summary template).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TemplateDialogTitle: @Composable () -> Unit = {
    Text("选择录音总结模板")
}
