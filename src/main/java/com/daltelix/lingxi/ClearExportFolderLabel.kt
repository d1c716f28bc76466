/*
 * Holds one RowScope composable rendering the label “取消自动保存到文件夹” (stop auto-saving to a folder).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ClearExportFolderLabel: @Composable RowScope.() -> Unit = {
    Text("取消自动保存到文件夹")
}
