/*
 * Holds one receiver-less composable rendering example guidance: summarize interview content only
 * where evidence exists.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SummaryFocusPlaceholder {
    val content: @Composable () -> Unit = {
        Text(text = "例如：我是面试官，重点整理技术能力和项目贡献；只总结有依据的内容。")

    }

}
