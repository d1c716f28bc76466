/*
 * Holds one RowScope composable rendering “取消” (cancel), separate from the other cancel labels.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TemplateDialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
