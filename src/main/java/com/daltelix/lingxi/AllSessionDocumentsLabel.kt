/*
 * Composable lambda with a RowScope receiver that shows the text "All documents from this
 * session".
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val allSessionDocumentsLabel: @Composable RowScope.() -> Unit = {
                        Text("本次全部文档")
                    }
