/*
 * Tests the admin lock rules without any UI: the password policy, the one-time setup and unlock of
 * AppLockStore over SharedPreferences, the order in which changePassword reports failures, and
 * PasswordVerifier records.
 */
package com.daltelix.lingxi

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdminLockRulesTest {
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("lock", Context.MODE_PRIVATE)
    private val store = AppLockStore(preferences)

    @Test
    fun policyKeepsAsciiLettersAndDigitsAndNeedsBoth() {
        // Only ASCII letters and digits survive: the hyphen, spaces, é and the full-width ！ are
        // dropped, which leaves a1b2.
        assertEquals("a1b2", AdminPasswordPolicy.sanitize("a-1 é b2！"))
        assertFalse(AdminPasswordPolicy.isValid("abcdefgh"))
        assertFalse(AdminPasswordPolicy.isValid("12345678"))
        // Seven characters fail here and the eight on the next line pass.
        assertFalse(AdminPasswordPolicy.isValid("abc1234"))
        assertTrue(AdminPasswordPolicy.isValid("abc12345"))
        // At 130 characters a password is rejected, so there is also an upper limit.
        assertFalse(AdminPasswordPolicy.isValid("a1".repeat(65)))
    }

    @Test
    fun setupHappensOnceAndLeavesTheAppUnlocked() {
        assertTrue(store.needsPasswordSetup())
        assertEquals(PasswordChangeResult.SUCCESS, store.setupPassword("abcd1234", "abcd1234"))
        assertTrue(store.isUnlocked())
        assertEquals(PasswordChangeResult.ALREADY_CONFIGURED, store.setupPassword("efgh5678", "efgh5678"))
        assertTrue(store.unlock("abcd1234"))
        assertFalse(store.unlock("abcd12345"))
    }

    @Test
    fun changeChecksTheNewPasswordBeforeTheCurrentOne() {
        store.setupPassword("abcd1234", "abcd1234")
        // The new password is judged first. With a wrong current password, a too-short new one
        // gives INVALID_NEW and a mismatched pair gives MISMATCH. Only a valid, matching pair gets
        // as far as INVALID_CURRENT.
        assertEquals(PasswordChangeResult.INVALID_NEW, store.changePassword("wrong999", "short1", "short1"))
        assertEquals(PasswordChangeResult.MISMATCH, store.changePassword("wrong999", "newpass11", "newpass12"))
        assertEquals(PasswordChangeResult.INVALID_CURRENT, store.changePassword("wrong999", "newpass11", "newpass11"))
        assertEquals(PasswordChangeResult.SUCCESS, store.changePassword("abcd1234", "newpass11", "newpass11"))
        assertTrue(store.unlock("newpass11"))
    }

    @Test
    fun aHalfWrittenRecordIsAnErrorNotANewSetup() {
        // Only the salt key is written, so the store must throw instead of offering setup again.
        preferences.edit().putString("password_salt", "c2FsdA==").commit()
        assertThrows(IllegalStateException::class.java) { store.needsPasswordSetup() }
    }

    @Test
    fun verifierRejectsOtherPasswordsAndMalformedRecords() {
        val record = PasswordVerifier.create("abcd1234")
        assertTrue(PasswordVerifier.matches("abcd1234", record))
        assertFalse(PasswordVerifier.matches("abcd1235", record))
        // A salt that is not Base64 gives false, not an exception.
        assertFalse(PasswordVerifier.matches("abcd1234", record.copy(salt = "not base64!")))
    }
}
