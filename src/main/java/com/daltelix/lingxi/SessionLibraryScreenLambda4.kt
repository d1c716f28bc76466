package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same "Delete" text as sessionLibraryScreenLambda1, but kept as a separate value.
 */
val sessionLibraryScreenLambda4: @Composable RowScope.() -> Unit = {
                        Text("删除")
                    }
