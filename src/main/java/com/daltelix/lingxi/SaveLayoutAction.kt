package com.daltelix.lingxi

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Returns a callback; saving happens on each invocation, not here.
 */
private fun saveLayoutAction(prefs: SharedPreferences, layout: MutableState<PaneLayout>): () -> Unit =
  {
    save(prefs, layout)
  }
