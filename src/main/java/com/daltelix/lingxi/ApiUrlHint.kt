/*
 * Renders hint text saying the URL may be a /v1 base or a full /v1/chat/completions endpoint.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ApiUrlHint {
    val content: @Composable () -> Unit = {
        Text(text = "可填写 https://域名/v1 或完整的 /v1/chat/completions 地址")

    }

}
