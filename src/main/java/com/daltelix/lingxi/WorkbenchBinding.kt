/*
 * Groups a workbench origin with the id and token that authenticate requests.
 */
package com.daltelix.lingxi

data class WorkbenchBinding(
    val origin: String,
    val id: String,
    val token: String,
)
