/*
 * Holds one receiver-less composable rendering the label “本次目的” (purpose of this session).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefPurposeLabel {
    val content: @Composable () -> Unit = {
        Text(text = "本次目的")

    }

}
