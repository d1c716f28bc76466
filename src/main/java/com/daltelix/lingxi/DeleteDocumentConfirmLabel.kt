/*
 * Composable lambda with a RowScope receiver that shows "Delete"; deleteDocumentLabel shows the
 * same text as a separate value.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val deleteDocumentConfirmLabel: @Composable RowScope.() -> Unit = {
                            Text("删除")
                        }
