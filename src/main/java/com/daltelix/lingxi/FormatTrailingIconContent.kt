/*
 * Draws the standard dropdown arrow icon, which flips between its open and closed look by reading
 * the shared expanded flag on each recomposition.
 */
package com.daltelix.lingxi

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormatTrailingIconContent(private val formatExpanded: MutableState<Boolean>) {
    @Composable
    fun Content() {
        ExposedDropdownMenuDefaults.TrailingIcon(formatExpanded.value)
    }
}
