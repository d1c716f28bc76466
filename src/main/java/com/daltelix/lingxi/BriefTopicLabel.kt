/*
 * Holds one composable, without a receiver, that renders the text “主题” (topic).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefTopicLabel {
    val content: @Composable () -> Unit = {
        Text(text = "主题")

    }

}
