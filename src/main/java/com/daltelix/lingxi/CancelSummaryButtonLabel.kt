/*
 * Composable lambda with a RowScope receiver that shows the text "Cancel summary", so it fits row
 * content such as a button's.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val cancelSummaryButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("取消总结")
                    }
