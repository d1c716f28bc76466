/*
 * Lays out, inside a RowScope, a history icon, an 8 dp gap and the label “查看录音文字与总结” (view
 * recording transcript and summary).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ViewRecordingsButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.History, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "查看录音文字与总结")

    }

}
