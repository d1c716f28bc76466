/*
 * Renders placeholder text “按官方名称或模型ID筛选” (filter by official name or model ID).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ModelFilterPlaceholder: @Composable () -> Unit = {
    Text("按官方名称或模型ID筛选")
}
