/*
 * Renders hint text recommending low reasoning for the live advisor; none is faster, medium/high
 * slower.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ReasoningEffortHint {
    val content: @Composable () -> Unit = {
        Text(text = "实时军师推荐 low；none 更快，medium/high 更慢但可能更细")

    }

}
