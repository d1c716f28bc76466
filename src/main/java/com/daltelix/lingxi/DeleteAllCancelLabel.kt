package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label "Cancel". It repeats deleteDocumentCancelLabel's text in a separate value.
 */
val deleteAllCancelLabel: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }
