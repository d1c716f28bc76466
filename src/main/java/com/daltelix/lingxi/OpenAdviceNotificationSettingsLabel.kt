/*
 * Holds one RowScope composable rendering “打开后台建议通知设置” (open background advice notification
 * settings).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OpenAdviceNotificationSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("打开后台建议通知设置")
}
