/*
 * Holds one RowScope composable, created once, that renders the label “保存配置” (save configuration).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SaveSettingsLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "保存配置")

    }

}
