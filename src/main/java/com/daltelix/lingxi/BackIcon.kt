/*
 * Holds one receiver-less composable drawing the auto-mirrored filled back arrow, described “返回”
 * (back) for accessibility.
 */
package com.daltelix.lingxi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack, "返回"
    )
}
