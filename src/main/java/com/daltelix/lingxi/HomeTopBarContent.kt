/*
 * Draws the app's top bar as a Compose composable whose layout depends on whether a session is
 * active, paused or processing. The class captures all state and callbacks at construction, and
 * invoke reads the available width from the caller's BoxWithConstraintsScope. The idle layout
 * centres one start button between a title on the left and a settings icon on the right. The
 * active layout puts status, title and settings in one row, with the primary and end buttons
 * either inline or on a second row. Both buttons share the processing flag, and the primary
 * button's label follows the active and paused flags.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * The paused flag only affects the layout and labels while active is true, and processing disables
 * both action buttons at once.
 */
internal class HomeTopBarContent(
    private val active: Boolean,
    private val density: Density,
    private val onSettings: () -> Unit,
    private val status: String,
    private val processing: Boolean,
    private val onPrimary: () -> Unit,
    private val paused: Boolean,
    private val onEnd: () -> Unit
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // On narrow screens or large font scales the active controls move to their own row.
        val compactHeight = active && (scope.maxWidth < 312.dp || density.fontScale > 1.3f)
        if (!active) {
            // The centred button takes 40% of the width, capped at 128dp. For example, 360dp gives
            // min(128, 144) = 128dp, and 280dp gives 112dp.
            val controlWidth = minOf(128.dp, scope.maxWidth * 0.4f)
            // The side slot gets half of the width left over, minus an 8dp gap, so the title
            // cannot run under the centred button. For example, 360dp gives (360 − 128) / 2 − 8 =
            // 108dp.
            val sideWidth = (scope.maxWidth - controlWidth) / 2 - 8.dp
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Row(
                    modifier = Modifier.align(Alignment.CenterStart).width(sideWidth),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While idle, the indicator is always drawn as inactive, whatever the status
                    // text says.
                    StatusIndicator(active = false, status = status)
                    Text(
                        text = "灵犀",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The button is aligned to the Box centre, so it stays centred however long the
                // title is.
                primaryButton(Modifier.align(Alignment.Center).width(controlWidth))
                IconButton(
                    onClick = onSettings,
                    modifier = Modifier.align(Alignment.CenterEnd).size(48.dp),
                    content = { Icon(Icons.Default.Settings, "设置") }
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // While paused, the paused label replaces the incoming status and the
                    // indicator turns off.
                    StatusIndicator(active = !paused, status = if (paused) "已暂停" else status)
                    Text(
                        text = "灵犀",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // In the wide case the buttons get fixed widths, 72dp and 64dp, and the
                    // weighted title absorbs the rest of the row.
                    if (!compactHeight) {
                        primaryButton(Modifier.width(72.dp))
                        endButton(Modifier.width(64.dp))
                    }
                    IconButton(
                        onClick = onSettings,
                        modifier = Modifier.size(48.dp),
                        content = { Icon(Icons.Default.Settings, "设置") }
                    )
                }
                // In the compact case the buttons move to a second row and split its full width
                // equally through equal weights.
                if (compactHeight) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        primaryButton(Modifier.weight(1f))
                        endButton(Modifier.weight(1f))
                    }
                }
            }
        }
    }

    @Composable
    private fun primaryButton(modifier: Modifier) {
        // The 48dp minimum height matches the settings icon's touch size, and the narrow 8dp
        // padding keeps the label fitting in the 72dp slot.
        Button(
            onClick = onPrimary,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = !processing,
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
            Text(
                text = when {
                    !active -> "开始"
                    paused -> "继续"
                    else -> "暂停"
                },
                maxLines = 1
            )
        }
    }

    @Composable
    private fun endButton(modifier: Modifier) {
        // The end button follows the same enabled and height rules as the primary button, so the
        // two stay consistent side by side.
        OutlinedButton(
            onClick = onEnd,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = !processing,
            contentPadding = PaddingValues(horizontal = 8.dp),
            content = { Text("结束", maxLines = 1) }
        )
    }
}
