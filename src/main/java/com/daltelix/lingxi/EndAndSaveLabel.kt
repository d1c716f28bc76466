/*
 * Holds one RowScope composable, created once, that renders the label “结束并保存” (end and save).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EndAndSaveLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "结束并保存")

    }

}
