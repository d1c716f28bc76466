package com.daltelix.lingxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Selector button with an anchored dropdown menu that lists every recording scene and
// reports the chosen one; the menu is as wide as the measured anchor.
@Composable
private fun SceneSelector(
    scene: RecordingScene,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (RecordingScene) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // This holds the anchor width in pixels and stays 0 until the first size change. The menu
    // width is converted with the current density, so 360 px at density 2 gives 180 dp.
    var anchorPixels by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    Box(
        modifier = modifier.onSizeChanged { anchorPixels = it.width },
    ) {
        OutlinedButton(
            onClick = { expanded = !expanded },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 4.dp),
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The 18 dp side padding keeps the centred, single-line label clear of the
                // trailing icon, which is drawn over the label's right end.
                Text(
                    text = scene.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The icon is overlaid rather than placed in a row, so the label centres across
                // the full button width.
                Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                }
            }
        }
        // The menu shows only while enabled. Disabling the selector while the menu is open hides
        // it but leaves expanded true, so it reopens if the selector is enabled again.
        DropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            modifier = Modifier.requiredWidth(with(density) { anchorPixels.toDp() }),
        ) {
            // Items follow the declaration order of RecordingScene.
            RecordingScene.entries.forEach { item ->
                DropdownMenuItem(
                    text = { SceneSelectorItemText(scene = item) },
                    onClick = {
                        onSelect(item)
                        expanded = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun SceneSelectorItemText(scene: RecordingScene) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = scene.label,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
