/*
 * Shows a saved model name followed by a fixed note in parentheses.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SavedModelLabel(model: String) {
    Text("$model（已保存，未在目录中确认）")
}
