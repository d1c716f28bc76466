/*
 * Holds one receiver-less composable rendering the prompt “结束本次会话？” (end this session?).
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EndSessionTitle {
    val content: @Composable () -> Unit = {
        Text(text = "结束本次会话？")

    }

}
