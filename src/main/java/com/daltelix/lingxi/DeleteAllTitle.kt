/*
 * Composable lambda with no receiver that shows the question "Clear all records?".
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val deleteAllTitle: @Composable () -> Unit = {
                        Text("清空全部记录？")
                    }
