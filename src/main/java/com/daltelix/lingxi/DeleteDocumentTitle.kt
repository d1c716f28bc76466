/*
 * Composable lambda with no receiver that shows the question "Delete this file?".
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val deleteDocumentTitle: @Composable () -> Unit = {
                    Text("删除这份文件？")
                }
