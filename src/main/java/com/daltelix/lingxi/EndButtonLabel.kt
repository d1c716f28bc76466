/*
 * Renders “结束” (end) in a RowScope, in the theme's error colour and held to one line.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val EndButtonLabel: @Composable RowScope.() -> Unit = {
    Text("结束", color = MaterialTheme.colorScheme.error, maxLines = 1)
}
