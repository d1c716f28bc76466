/*
 * Renders the same “取消” (cancel) label as BriefDialogCancelLabel, but as its own RowScope
 * composable.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefEditCancelLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "取消")

    }

}
