/*
 * Lays out the live session screen as two stacked panels, the transcript panel above and the
 * assistant panel below, split by a draggable divider. The split comes from a PaneLayout restored
 * from shared preferences. It is turned into dp heights from the available height, replaced on
 * every divider move, and handed to saveLayoutAction when a move ends. Both panels sit in one
 * vertically scrolling column, so minimum heights can push them past the visible area. The
 * assistant panel's body is delegated to LivePanelContent, which receives input state owned here.
 */
package com.daltelix.lingxi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp

@Composable
internal fun ResizableLivePanels(
    modifier: Modifier,
    active: Boolean,
    adviceHistory: List<SessionAdviceItem>,
    adviceState: String,
    adviceMeta: String,
    transcript: String,
    chatMessages: List<ChatMessage>,
    chatState: String,
    draft: String,
    brief: SessionBrief,
    canAsk: Boolean,
    onEditBrief: () -> Unit,
    onAsk: (String) -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("live_pane_layout", Context.MODE_PRIVATE) }
    // Any exception from reading the two floats or from valid() falls back to a default
    // PaneLayout. For example, getFloat throws ClassCastException when a key holds a non-float
    // value.
    val layoutState = remember {
        mutableStateOf(runCatching {
            PaneLayout(
                preferences.getFloat("balanced_transcript", 0.5f),
                preferences.getFloat("balanced_assistant", 0.5f)
            ).valid()
        }.getOrDefault(PaneLayout()))
    }
    // The same layoutState is passed to saveLayoutAction, so a save reads whatever drags have
    // written through this delegate.
    var layout by layoutState
    // Owned here and written by the assistant pane, so typed text survives that pane being rebuilt.
    val input = rememberSaveable { mutableStateOf("") }
    val inputMode = rememberSaveable { mutableStateOf("question") }
    // True only when chatState equals one of these three exact strings. It decides the busy flag
    // and lets the header show chatState.
    val generating = chatState in setOf("等待模型回答", "正在输出", "正在回答")
    Column(
        modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        // weight(1f) gives this box whatever height the outer column has left after the IME
        // padding.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Height available to both panels, excluding the divider
            val contentHeight = (maxHeight.value - 10f).coerceAtLeast(320f)
            // Copied to a mutable list so the second height can be raised below without changing
            // the layout itself.
            val heights = layout.heights(contentHeight).toMutableList()
            // Raises the lower panel to at least 256 dp times the font scale; at fontScale 1.5
            // that is 384 dp. The two heights can then add up to more than contentHeight, which is
            // why the column below scrolls.
            heights[1] = heights[1].coerceAtLeast(LocalDensity.current.fontScale * 256f)
            val assistantScroll = rememberScrollState()
            val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
            // Restarts when keyboard visibility or the available height changes. While the
            // keyboard is up, it scrolls to the end so the lower panel stays in view.
            LaunchedEffect(keyboardVisible, maxHeight) {
                if (keyboardVisible) assistantScroll.animateScrollTo(assistantScroll.maxValue)
            }
            Column(Modifier.fillMaxWidth().verticalScroll(assistantScroll)) {
            LivePanel("转写", "", Modifier.height(heights[0].dp)) {
                TranscriptPanelContent(transcript)
            }
            PaneDivider(
                onMove = { delta -> layout = layout.drag(delta, contentHeight) },
                onEnd = saveLayoutAction(preferences, layoutState),
            )
            val timeline = SessionTimeline.merge(adviceHistory, chatMessages)
            // Empty when adviceState starts with the first text or equals the second, so the
            // header then shows no advice label.
            val adviceLabel = adviceState.takeUnless {
                it.startsWith("等待现场内容") || it == "等待新的现场内容"
            }.orEmpty()
            // The header detail is chosen in this order: the paused notice when active but unable
            // to ask, then chatState while generating, else the non-blank parts joined. For
            // example, a blank label and a meta of "x" give "x".
            LivePanel(
                "军师",
                when {
                    active && !canAsk -> "已暂停，继续后可提问"
                    generating -> chatState
                    else -> listOf(adviceLabel, adviceMeta).filter { it.isNotBlank() }.joinToString(" · ")
                },
                Modifier.height(heights[1].dp)
            ) {
                // Builds a new LivePanelContent on each recomposition and calls its Content member
                // inside that receiver.
                with(
                    LivePanelContent(
                        timeline = timeline,
                        draft = draft, brief = brief, onEditBrief = onEditBrief,
                        active = active, chatState = chatState, busy = generating, canAsk = canAsk,
                        context = context, inputMode = inputMode, input = input,
                        onAsk = onAsk,
                    )
                ) { Content() }
            }
            }
        }
    }
}

@Composable
private fun LivePanel(
    title: String,
    detail: String,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // SectionHeader takes its natural height, and weight(1f) lets the card fill the rest of the
    // height given by the caller.
    Column(modifier.fillMaxWidth()) {
        SectionHeader(title, detail)
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            content = content,
        )
    }
}

@Composable
private fun PaneDivider(
    onMove: (deltaDp: Float) -> Unit,
    onEnd: () -> Unit,
) {
    val density = LocalDensity.current.density
    // pointerInput(Unit) never restarts, so the gesture code reads these holders. That way it
    // calls the latest lambdas, with the current contentHeight, rather than the first ones
    // captured.
    val currentMove by rememberUpdatedState(onMove)
    val currentEnd by rememberUpdatedState(onEnd)
    Box(
        Modifier
            .fillMaxWidth()
            .height(10.dp)
            .semantics {
                contentDescription = "调整转写与军师窗口高度"
                // Each action moves the divider by 24 dp and saves at once, because no drag end
                // follows an accessibility action.
                customActions = listOf(
                    CustomAccessibilityAction("上移") {
                        currentMove(-24f)
                        currentEnd()
                        true
                    },
                    CustomAccessibilityAction("下移") {
                        currentMove(24f)
                        currentEnd()
                        true
                    }
                )
            }
            .pointerInput(Unit) {
                // Both end and cancel save, so an interrupted drag is still stored. Consuming each
                // change keeps the enclosing verticalScroll from also scrolling.
                detectVerticalDragGestures(
                    onDragEnd = { currentEnd() },
                    onDragCancel = { currentEnd() },
                    onVerticalDrag = { change, deltaPixels ->
                        change.consume()
                        // Drag deltas arrive in pixels; the layout works in dp
                        currentMove(deltaPixels / density)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // A 48 by 3 dp handle drawn centred in the 10 dp touch strip.
        Box(
            Modifier
                .width(48.dp)
                .height(3.dp)
                .background(MaterialTheme.colorScheme.outline, RoundedCornerShape(2.dp))
        )
    }
}
