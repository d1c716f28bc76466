/*
 * Lists the three document kinds; forDocument treats SUMMARY apart from the others.
 */
package com.daltelix.lingxi

enum class DocumentKind { TRANSCRIPT, SUMMARY, ORIGINAL_FILE }
