/*
 * Shows the visibility toggle icon for a credential field: while visible it offers the hide icon
 * with 隐藏, otherwise the show icon with 显示.
 */
package com.daltelix.lingxi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CredentialVisibilityIcon(visible: MutableState<Boolean>) {
    Icon(
        imageVector = if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible.value) "隐藏" else "显示",
    )
}
