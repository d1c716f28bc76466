/*
 * Holds one RowScope composable rendering the label “查看已保存资料” (view saved documents).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ViewSavedDocumentsLabel: @Composable RowScope.() -> Unit = {
    Text("查看已保存资料")
}
