/*
 * Scrolls the outer container to its end when the keyboard is visible, and to its top otherwise.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos

private suspend fun scrollToLatest(outerScroll: ScrollState, keyboardVisible: Boolean) {
  // Waits one frame so maxValue reflects the latest layout.
  withFrameNanos {  }
  outerScroll.scrollTo(if (keyboardVisible) outerScroll.maxValue else 0)
}
