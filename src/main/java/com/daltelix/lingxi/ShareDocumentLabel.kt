/*
 * Composable lambda with a RowScope receiver that shows the text "Share", wherever row-scoped
 * content is expected.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val shareDocumentLabel: @Composable RowScope.() -> Unit = {
                    Text("分享")
                }
