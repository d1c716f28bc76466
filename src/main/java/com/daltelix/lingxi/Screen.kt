/*
 * Lists the four screens the app can switch between.
 */
package com.daltelix.lingxi

internal enum class Screen {
  HOME,
  SETTINGS,
  RECORDS,
  RECORD_DETAIL,
}
