/*
 * Composable lambda with no receiver that draws the auto-mirrored back arrow, which flips in
 * right-to-left layouts; "返回" (Back) is its content description for accessibility services.
 */
package com.daltelix.lingxi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val libraryBackIcon: @Composable () -> Unit = {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                        }
