/*
 * Holds one RowScope composable, created once, that renders the label “跳过并开始” (skip and start).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SkipAndStartLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "跳过并开始")

    }

}
