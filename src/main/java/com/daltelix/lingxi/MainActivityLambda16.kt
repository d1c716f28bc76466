/*
 * Holds one receiver-less composable rendering the label “本次目的” (purpose of this session).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivityLambda16 {
    val lambda16: @Composable () -> Unit = {
        Text(text = "本次目的")

    }

}
