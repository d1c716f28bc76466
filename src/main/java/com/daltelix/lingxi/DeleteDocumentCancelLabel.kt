package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label "Cancel". It has the same text as deleteAllCancelLabel but is a separate instance.
 */
val deleteDocumentCancelLabel: @Composable RowScope.() -> Unit = {
                            Text("取消")
                        }
