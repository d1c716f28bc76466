/*
 * Holds one receiver-less composable rendering the label “搜索模型” (search models).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SearchModelsLabel: @Composable () -> Unit = {
    Text("搜索模型")
}
