/*
 * Holds one composable, without a receiver, that renders the literal label “API URL”.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ApiUrlLabel {
    val content: @Composable () -> Unit = {
        Text(text = "API URL")

    }

}
