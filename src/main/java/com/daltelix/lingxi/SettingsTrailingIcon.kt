/*
 * Draws the dropdown's trailing arrow, which turns to match whether providerMenuExpanded reports
 * the menu open.
 */
package com.daltelix.lingxi

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SettingsTrailingIcon(
    private val providerMenuExpanded: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = providerMenuExpanded.value)
    }
}
