/*
 * Holds one receiver-less composable rendering the label “选择模型” (select model).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SelectModelLabel: @Composable () -> Unit = {
    Text("选择模型")
}
