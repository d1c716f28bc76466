/*
 * Composable lambda with a RowScope receiver that shows the single word "Clear", wherever
 * row-scoped content is expected.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val clearLibraryLabel: @Composable RowScope.() -> Unit = {
                            Text("清空")
                        }
