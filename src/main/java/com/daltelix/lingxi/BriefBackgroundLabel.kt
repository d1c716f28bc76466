/*
 * Holds one receiver-less composable rendering the label “背景与已知情况” (background and known facts).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefBackgroundLabel {
    val content: @Composable () -> Unit = {
        Text(text = "背景与已知情况")

    }

}
