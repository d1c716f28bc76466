/*
 * Holds one receiver-less composable rendering the label “希望达成的结果” (desired outcome).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefDesiredOutcomeLabel {
    val content: @Composable () -> Unit = {
        Text(text = "希望达成的结果")

    }

}
