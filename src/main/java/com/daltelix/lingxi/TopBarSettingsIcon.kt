/*
 * Draws the filled Material Settings icon with accessibility description “设置” (settings), as
 * SettingsIcon also does.
 */
package com.daltelix.lingxi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val TopBarSettingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "设置")
}
