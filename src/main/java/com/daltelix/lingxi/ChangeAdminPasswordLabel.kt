/*
 * Holds one RowScope composable rendering the label “修改管理员密码” (change admin password).
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ChangeAdminPasswordLabel: @Composable RowScope.() -> Unit = {
    Text("修改管理员密码")
}
