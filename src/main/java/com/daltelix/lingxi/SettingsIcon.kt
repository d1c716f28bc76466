/*
 * Holds one composable, created once, that draws the Material filled Settings icon with
 * accessibility description “设置” (settings).
 */
package com.daltelix.lingxi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SettingsIcon {
    val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Settings, contentDescription = "设置")

    }

}
