/*
 * Keeps one workbench binding in encrypted shared preferences under the keys origin, id and token;
 * save and clear commit synchronously and throw when the write fails, and load returns null until
 * an id is stored.
 */
package com.daltelix.lingxi

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class WorkbenchConnectionStore(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "lingxi_workbench_connection",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun load(): WorkbenchBinding? {
        // A missing origin or token falls back to an empty string.
        val id = prefs.getString("id", null) ?: return null
        return WorkbenchBinding(
            origin = prefs.getString("origin", "").orEmpty(),
            id = id,
            token = prefs.getString("token", "").orEmpty(),
        )
    }

    fun save(b: WorkbenchBinding) {
        // A false commit becomes an IllegalStateException with the message.
        check(prefs.edit().putString("origin", b.origin)
            .putString("id", b.id)
            .putString("token", b.token)
            .commit()) { "连接配置保存失败" }
    }

    fun clear() {
        check(prefs.edit().clear().commit()) { "连接配置未能移除" }
    }
}
