/*
 * Holds one receiver-less composable rendering the label “推理强度” (reasoning effort).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ReasoningEffortLabel {
    val content: @Composable () -> Unit = {
        Text(text = "推理强度")

    }

}
