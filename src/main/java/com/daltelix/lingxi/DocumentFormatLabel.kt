/*
 * Holds one receiver-less composable rendering the label “文档格式” (document format).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DocumentFormatLabel: @Composable () -> Unit = {
    Text("文档格式")
}
