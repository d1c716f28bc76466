/*
 * Composable lambda with a RowScope receiver that shows "Delete all", wherever row-scoped content
 * is expected.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val deleteAllConfirmLabel: @Composable RowScope.() -> Unit = {
                        Text("全部删除")
                    }
