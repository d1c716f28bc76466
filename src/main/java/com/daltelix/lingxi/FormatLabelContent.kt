/*
 * Shows an output format as one text line: its label, then its dot-prefixed extension inside
 * full-width parentheses.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FormatLabelContent(private val format: SummaryOutputFormat) {
    @Composable
    fun Content() {
        val format = format
        Text("${format.label}（.${format.extension}）")
    }
}
