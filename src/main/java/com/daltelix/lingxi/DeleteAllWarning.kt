/*
 * Composable text warning that all local original records and summary files will be deleted,
 * irreversibly.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val deleteAllWarning: @Composable () -> Unit = {
                        Text("将删除本机全部原始记录和总结文件，此操作无法撤销。")
                    }
