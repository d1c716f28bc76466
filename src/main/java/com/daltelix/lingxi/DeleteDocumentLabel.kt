package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same "Delete" text as deleteDocumentConfirmLabel, but kept as a separate value.
 */
val deleteDocumentLabel: @Composable RowScope.() -> Unit = {
                        Text("删除")
                    }
