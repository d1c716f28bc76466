/*
 * Holds one receiver-less composable rendering the label “模型服务” (model service).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ModelServiceLabel {
    val content: @Composable () -> Unit = {
        Text(text = "模型服务")

    }

}
