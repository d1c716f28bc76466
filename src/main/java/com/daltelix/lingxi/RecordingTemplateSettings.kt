/*
 * Persists the chosen summary template and output format in a private SharedPreferences file,
 * keeping each one as its id string. Loading passes the stored string, or null when nothing has
 * been saved, to the matching fromId. Saving uses apply, which writes to disk asynchronously.
 */
package com.daltelix.lingxi

import android.content.Context
import android.content.SharedPreferences

class RecordingTemplateSettings(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("recording_summary_template", Context.MODE_PRIVATE)

    fun load(): RecordingSummaryTemplate =
        RecordingSummaryTemplate.fromId(preferences.getString("template_id", null))

    fun save(template: RecordingSummaryTemplate) {
        preferences.edit().putString("template_id", template.id).apply()
    }

    fun loadFormat(): SummaryOutputFormat =
        SummaryOutputFormat.fromId(preferences.getString("output_format", null))

    fun saveFormat(format: SummaryOutputFormat) {
        preferences.edit().putString("output_format", format.id).apply()
    }
}
