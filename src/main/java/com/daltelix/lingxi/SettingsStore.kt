/*
 * Keeps model settings in encrypted shared preferences. On construction it moves one key out of an
 * older plain preferences file. load takes the three identity fields from constants and reads the
 * rest with defaults, normalising the model and reasoning effort through their clients. save trims
 * strings and writes the same normalised forms, so reading back gives what load would produce.
 * Property initialisers run before init, so preferences exists when migration writes into it.
 */
package com.daltelix.lingxi

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SettingsStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = createSecurePreferences(appContext)

    init {
        migrateLegacyPreferences()
    }

    /**
     * The compatible model falls back to its default both when the key is absent and when it is
     * stored blank, because getString's default only covers absence.
     */
    fun load(): XfyunCredentials = XfyunCredentials(
        appId = DEFAULT_APP_ID,
        apiKey = DEFAULT_API_KEY,
        apiSecret = DEFAULT_API_SECRET,
        deepSeekKey = preferences.getString(KEY_DEEPSEEK_KEY, "") ?: "",
        deepSeekModel = DeepSeekClient.normalizeModel(
            preferences.getString(KEY_DEEPSEEK_MODEL, null)
        ),
        adviceProvider = AdviceProviderType.fromStorage(
            preferences.getString(KEY_ADVICE_PROVIDER, null)
        ),
        compatibleUrl = preferences.getString(KEY_COMPATIBLE_URL, "") ?: "",
        compatibleKey = preferences.getString(KEY_COMPATIBLE_KEY, "") ?: "",
        compatibleModel = preferences.getString(
            KEY_COMPATIBLE_MODEL,
            "gpt-5.6-sol"
        ).orEmpty().ifBlank { "gpt-5.6-sol" },
        compatibleReasoningEffort = ChatCompletionsClient.normalizeReasoningEffort(
            preferences.getString(
                KEY_COMPATIBLE_REASONING_EFFORT,
                "low"
            )
        )
    )

    fun save(credentials: XfyunCredentials) {
        // apply commits in the background, but later reads on the same preferences object already
        // see the new values.
        preferences.edit()
            .putString(KEY_DEEPSEEK_KEY, credentials.deepSeekKey.trim())
            .putString(KEY_DEEPSEEK_MODEL, DeepSeekClient.normalizeModel(credentials.deepSeekModel))
            .putString(KEY_ADVICE_PROVIDER, credentials.adviceProvider.storageValue)
            .putString(KEY_COMPATIBLE_URL, credentials.compatibleUrl.trim())
            .putString(KEY_COMPATIBLE_KEY, credentials.compatibleKey.trim())
            .putString(
                KEY_COMPATIBLE_MODEL,
                credentials.compatibleModel.trim().ifBlank { "gpt-5.6-sol" }
            )
            .putString(
                KEY_COMPATIBLE_REASONING_EFFORT,
                ChatCompletionsClient.normalizeReasoningEffort(
                    credentials.compatibleReasoningEffort
                )
            )
            .apply()
    }

    private fun migrateLegacyPreferences() {
        val legacy = appContext.getSharedPreferences(LEGACY_PREFERENCES, Context.MODE_PRIVATE)
        // If the legacy file is empty there is nothing to move, so repeat constructions skip the
        // extra writes.
        if (legacy.all.isEmpty()) return
        // Only a non-blank key is copied. Every other legacy entry is lost when the file is
        // cleared below.
        preferences.edit().also { editor ->
            legacy.getString(KEY_DEEPSEEK_KEY, null)?.let { key ->
                if (key.isNotBlank()) editor.putString(KEY_DEEPSEEK_KEY, key)
            }
            editor.apply()
        }
        // After clearing, later constructions take the early return above.
        legacy.edit().clear().apply()
    }

    companion object {
        /**
         * Plain, unencrypted file, read only during migration.
         */
        private const val LEGACY_PREFERENCES = "lingxi_settings"
        private const val SECURE_PREFERENCES = "lingxi_secure_settings"
        private const val KEY_DEEPSEEK_KEY = "deepseek_api_key"
        private const val KEY_DEEPSEEK_MODEL = "deepseek_model"
        private const val KEY_ADVICE_PROVIDER = "advice_provider"
        private const val KEY_COMPATIBLE_URL = "compatible_api_url"
        private const val KEY_COMPATIBLE_KEY = "compatible_api_key"
        private const val KEY_COMPATIBLE_MODEL = "compatible_model"
        private const val KEY_COMPATIBLE_REASONING_EFFORT = "compatible_reasoning_effort"
        private const val DEFAULT_APP_ID = "YOUR_XFYUN_APP_ID"
        private const val DEFAULT_API_KEY = "YOUR_XFYUN_API_KEY"
        private const val DEFAULT_API_SECRET = "YOUR_XFYUN_API_SECRET"

        /**
         * The master key lives in the Android keystore. Key names are encrypted deterministically
         * with SIV, so lookups by name still work. Values use GCM.
         */
        private fun createSecurePreferences(context: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                SECURE_PREFERENCES,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }
}
