/*
 * Builds a callback that stores the current pane layout's transcript and assistant weights in
 * preferences.
 */
package com.daltelix.lingxi

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal fun saveLayoutAction(prefs: SharedPreferences, layout: MutableState<PaneLayout>): () -> Unit =
  {
    save(prefs, layout)
  }

private fun save(prefs: SharedPreferences, layout: MutableState<PaneLayout>) {
    // layout.value is read only when the callback runs, so the latest weights are saved; apply()
    // writes asynchronously.
    prefs.edit()
        .putFloat("balanced_transcript", layout.value.transcript)
        .putFloat("balanced_assistant", layout.value.assistant)
        .apply()
}
