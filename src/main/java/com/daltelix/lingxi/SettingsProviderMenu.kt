/*
 * Fills a dropdown with one item per AdviceProviderType. Picking an item stores that provider in a
 * copy of the credentials, closes the menu and clears the saved message.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SettingsProviderMenu(
    private val credentials: MutableState<XfyunCredentials>,
    private val providerMenuExpanded: MutableState<Boolean>,
    private val savedMessage: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        AdviceProviderType.entries.forEach { type ->
            DropdownMenuItem(
                text = { Text(type.displayName) },
                onClick = {
                    credentials.value = credentials.value.copy(adviceProvider = type)
                    providerMenuExpanded.value = false
                    savedMessage.value = ""
                },
            )
        }
    }
}
