/*
 * Renders the label “希望军师重点提供哪些建议” (which advice the advisor should emphasize).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefAdviceDirectionLabel {
    val content: @Composable () -> Unit = {
        Text(text = "希望军师重点提供哪些建议")

    }

}
