/*
 * Renders the label “关键人物、角色或约束” (key people, roles or constraints) without a receiver.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BriefPeopleAndLimitsLabel {
    val content: @Composable () -> Unit = {
        Text(text = "关键人物、角色或约束")

    }

}
