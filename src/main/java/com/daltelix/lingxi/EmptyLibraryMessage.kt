/*
 * Composable lambda with a LazyItemScope receiver, so it fits a lazy list item, saying no saved
 * recording text or summaries exist yet.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val emptyLibraryMessage: @Composable LazyItemScope.() -> Unit = {
                            Text("暂无已保存的录音文字或总结")
                        }
