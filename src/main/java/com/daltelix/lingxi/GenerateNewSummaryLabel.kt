/*
 * Composable lambda with a RowScope receiver that shows "Generate new summary", wherever
 * row-scoped content is expected.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val generateNewSummaryLabel: @Composable RowScope.() -> Unit = {
                            Text("生成新总结")
                        }
