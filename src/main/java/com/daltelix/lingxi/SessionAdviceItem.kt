/*
 * Holds one piece of advice with its trigger reason, creation time and a sequence number that
 * defaults to zero.
 */
package com.daltelix.lingxi

data class SessionAdviceItem(
  val text: String,
  val triggerReason: String,
  val createdAtMillis: Long,
  val sequence: Long = 0L,
)
