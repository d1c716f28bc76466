/*
 * Keeps an app-lock password as a salt and digest, plus an unlocked flag, in encrypted shared
 * preferences. Each public method reads the stored record through currentRecord. That call returns
 * null when neither field exists and throws IllegalStateException when only one exists or either
 * has the wrong size, so a damaged record surfaces as an exception from every entry point.
 * setupPassword writes the first record only while none exists, unlock and changePassword verify a
 * password against the stored record, and every successful save also sets the unlocked flag.
 */
package com.daltelix.lingxi

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Base64

class AppLockStore(private val preferences: SharedPreferences) {
    @Throws(IOException::class, GeneralSecurityException::class)
    constructor(context: Context) : this(createSecurePreferences(context.applicationContext))

    fun needsPasswordSetup(): Boolean = currentRecord() == null

    /**
     * The flag alone is not enough: with no stored record, the store reports locked even if a
     * stale flag is true.
     */
    fun isUnlocked(): Boolean = !needsPasswordSetup() && preferences.getBoolean(KEY_UNLOCKED, false)

    /**
     * Checks run in this order, so a configured store returns ALREADY_CONFIGURED before the new
     * password is validated.
     */
    fun setupPassword(next: String, confirmation: String): PasswordChangeResult {
        if (!needsPasswordSetup()) return PasswordChangeResult.ALREADY_CONFIGURED
        if (!AdminPasswordPolicy.isValid(next)) return PasswordChangeResult.INVALID_NEW
        if (next != confirmation) return PasswordChangeResult.MISMATCH
        return savePassword(next)
    }

    fun unlock(password: String): Boolean {
        // Passwords that fail the policy are rejected before the stored record is read.
        if (!AdminPasswordPolicy.isValid(password)) return false
        val record = currentRecord() ?: return false
        if (!PasswordVerifier.matches(password, record)) return false
        return preferences.edit().putBoolean(KEY_UNLOCKED, true).commit()
    }

    /**
     * The new password is checked before the current one, so a bad new password yields INVALID_NEW
     * even when the current one is also wrong; a missing record counts as INVALID_CURRENT.
     */
    fun changePassword(current: String, next: String, confirmation: String): PasswordChangeResult {
        if (!AdminPasswordPolicy.isValid(next)) return PasswordChangeResult.INVALID_NEW
        if (next != confirmation) return PasswordChangeResult.MISMATCH
        val record = currentRecord() ?: return PasswordChangeResult.INVALID_CURRENT
        if (!AdminPasswordPolicy.isValid(current) || !PasswordVerifier.matches(current, record)) {
            return PasswordChangeResult.INVALID_CURRENT
        }
        return savePassword(next)
    }

    /**
     * The old values are read before the write so they can be put back if the commit returns false
     * or throws.
     */
    private fun savePassword(next: String): PasswordChangeResult {
        val record = PasswordVerifier.create(next)
        val rollbackSalt = preferences.getString(KEY_SALT, null)
        val rollbackDigest = preferences.getString(KEY_DIGEST, null)
        val rollbackUnlocked = preferences.getBoolean(KEY_UNLOCKED, false)
        val saved = runCatching {
            preferences
                .edit()
                .putString(KEY_SALT, record.salt)
                .putString(KEY_DIGEST, record.digest)
                .putBoolean(KEY_UNLOCKED, true)
                .commit()
        }.getOrDefault(false)
        // Restore the previous record when the new one could not be written.
        if (!saved) {
            // Null strings remove the keys, so a store that had no record returns to needing
            // setup; a failure here is ignored.
            runCatching {
                preferences
                    .edit()
                    .putString(KEY_SALT, rollbackSalt)
                    .putString(KEY_DIGEST, rollbackDigest)
                    .putBoolean(KEY_UNLOCKED, rollbackUnlocked)
                    .commit()
            }
        }
        return if (saved) PasswordChangeResult.SUCCESS else PasswordChangeResult.STORAGE_FAILURE
    }

    private fun currentRecord(): PasswordRecord? {
        val salt = preferences.getString(KEY_SALT, null)
        val digest = preferences.getString(KEY_DIGEST, null)
        if (salt == null && digest == null) return null
        // A blank or absent field while the other exists throws instead of treating the store as
        // unconfigured.
        check(!salt.isNullOrBlank() && !digest.isNullOrBlank()) { "本地密码记录不完整" }
        // Salt must decode to 16 bytes and digest to 32 bytes.
        check(
            runCatching {
                // A decoding failure counts as an invalid record through getOrDefault(false).
                Base64.getDecoder().decode(salt).size == 16 &&
                    Base64.getDecoder().decode(digest).size == 32
            }.getOrDefault(false),
        ) { "本地密码记录不可用" }
        return PasswordRecord(salt = salt, digest = digest)
    }

    companion object {
        private const val PREFERENCES = "lingxi_app_lock"
        private const val KEY_SALT = "password_salt"
        private const val KEY_DIGEST = "password_digest"
        private const val KEY_UNLOCKED = "unlocked"

        @Throws(IOException::class, GeneralSecurityException::class)
        private fun createSecurePreferences(context: Context): SharedPreferences {
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                PREFERENCES,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
