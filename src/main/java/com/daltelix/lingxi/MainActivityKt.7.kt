package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest

// Scrollable column that keeps itself scrolled to the bottom while the user follows the latest content.
@Composable
fun AutoFollowHistory(
    contentVersion: Any,
    modifier: Modifier = Modifier,
    contentPadding: Int = 10,
    content: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Starts true so the first content opens scrolled to the bottom.
    var followLatest by remember { mutableStateOf(true) }

    LaunchedEffect(scrollState) {
        snapshotFlow {
            Triple(scrollState.isScrollInProgress, scrollState.value, scrollState.maxValue)
        }.collectLatest { (isScrolling, value, maxValue) ->
            val distanceToBottom = maxValue - value
            // While a drag or fling is in progress, following stays on only within 24 px of the
            // bottom. Once scrolling stops, landing within 120 px turns it back on. Content growth
            // alone never turns following off.
            if (isScrolling) {
                followLatest = distanceToBottom <= 24
            } else if (distanceToBottom <= 120) {
                followLatest = true
            }
        }
    }

    LaunchedEffect(contentVersion) {
        // If the user has scrolled away, new content leaves the position alone.
        if (!followLatest) return@LaunchedEffect
        // Wait one frame so maxValue reflects the new content before scrolling.
        withFrameNanos { }
        scrollState.scrollTo(scrollState.maxValue)
    }

    Column(
        modifier = modifier
            .verticalScroll(scrollState)
            .padding(contentPadding.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun HomeScreen(
    modifier: Modifier,
    isListening: Boolean,
    compactCard: Boolean,
    onToggleListening: () -> Unit,
    adviceItems: List<SessionAdviceItem>,
    historyText: String,
    assistantText: String,
    statusText: String,
    messages: List<ChatMessage>,
    textInput: String,
    errorText: String,
    brief: SessionBrief,
    onSendPrompt: (String) -> Unit,
) {
    // Arguments are positional, so their order must match ResizableLivePanels' parameters rather
    // than HomeScreen's own order (compactCard and onToggleListening sit later).
    ResizableLivePanels(
        modifier,
        isListening,
        adviceItems,
        historyText,
        assistantText,
        statusText,
        messages,
        textInput,
        errorText,
        brief,
        compactCard,
        onToggleListening,
        onSendPrompt,
    )
}
