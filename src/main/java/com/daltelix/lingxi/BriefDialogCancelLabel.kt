/*
 * Holds one RowScope composable, created once, that renders the label “取消” (cancel).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefDialogCancelLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "取消")

    }

}
