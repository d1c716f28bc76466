/*
 * Draws the dropdown's standard trailing arrow, which follows the expanded flag read from the
 * shared holder.
 */
package com.daltelix.lingxi

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ModelSelectorTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
}
