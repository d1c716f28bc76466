/*
 * Salt and digest strings, Base64 when built by PasswordVerifier.
 */
package com.daltelix.lingxi

data class PasswordRecord(val salt: String, val digest: String)
