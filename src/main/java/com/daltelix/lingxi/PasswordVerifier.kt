/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 and checks them against stored records: create draws a
 * fresh 16-byte salt and stores it with the 256-bit digest as Base64, and matches re-derives using
 * the stored salt.
 */
package com.daltelix.lingxi

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordVerifier {
    /**
     * Records do not store this count, so changing it makes existing records stop matching.
     */
    const val ITERATIONS = 120_000
    private const val KEY_LENGTH_BITS = 256
    private const val SALT_BYTES = 16

    fun create(password: String, random: SecureRandom = SecureRandom()): PasswordRecord {
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        return PasswordRecord(encode(salt), encode(derive(password, salt)))
    }

    fun matches(password: String, record: PasswordRecord): Boolean {
        // An undecodable salt or digest, or a failed derivation, counts as a mismatch instead of
        // throwing.
        val salt = runCatching { decode(record.salt) }.getOrNull() ?: return false
        val expected = runCatching { decode(record.digest) }.getOrNull() ?: return false
        val actual = runCatching { derive(password, salt) }.getOrNull() ?: return false
        // Constant-time comparison, so timing does not reveal where the bytes differ.
        return MessageDigest.isEqual(expected, actual)
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(
            password.toCharArray(),
            salt,
            ITERATIONS,
            KEY_LENGTH_BITS
        )
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun encode(value: ByteArray): String =
        Base64.getEncoder().encodeToString(value)

    private fun decode(value: String): ByteArray =
        Base64.getDecoder().decode(value)
}
