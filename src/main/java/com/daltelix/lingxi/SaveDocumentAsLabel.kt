/*
 * Holds one public, not internal, RowScope composable rendering the label “另存” (save as).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val saveDocumentAsLabel: @Composable RowScope.() -> Unit = {
                        Text("另存")
                    }
