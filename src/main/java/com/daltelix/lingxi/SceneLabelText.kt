/*
 * Shows a recording scene's label. Filling the width lets TextAlign.Center center it across the
 * whole slot.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun SceneLabelText(scene: RecordingScene) {
    Text(scene.label, Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}
