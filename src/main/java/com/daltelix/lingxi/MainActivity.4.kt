package com.daltelix.lingxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Status dot whose colour and accessibility description follow keywords in the status text.
@Composable
private fun StatusIndicator(
    active: Boolean,
    status: String,
) {
    val safeStatus = status.trim()
    val problemTokens = listOf("异常", "无法", "失败", "错误", "中断", "未授权", "没有权限")
    val workingTokens = listOf("正在连接", "正在分析", "正在结束", "正在整理", "正在保存", "准备")
    val readyTokens = listOf("已连接", "已启用", "已保存", "录音中", "正在录音")

    // First match wins: a status containing "暂停" is always amber, even if it also names a failure;
    // problems then outrank work in progress, which outranks active and ready.
    val color = when {
        safeStatus.contains("暂停") -> Color(0xFFB7791F)
        // Matching is by substring, so "已连接但录音失败" shows the error colour rather than green.
        problemTokens.any(safeStatus::contains) -> MaterialTheme.colorScheme.error
        workingTokens.any(safeStatus::contains) -> MaterialTheme.colorScheme.tertiary
        active -> Color(0xFF2E7D32)
        readyTokens.any(safeStatus::contains) -> Color(0xFF2E7D32)
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
    }
    // The label has no pause rule, so a paused status is described by whichever later rule its
    // text matches.
    val label = when {
        problemTokens.any(safeStatus::contains) -> "连接或运行异常：$safeStatus"
        workingTokens.any(safeStatus::contains) -> "正在处理：$safeStatus"
        active -> "连接和运行正常：$safeStatus"
        readyTokens.any(safeStatus::contains) -> "连接和运行正常：$safeStatus"
        // Reached only when active is false and no token matched; the earlier trim makes a
        // whitespace-only status count as blank.
        safeStatus.isBlank() -> "当前空闲"
        else -> "当前空闲：$safeStatus"
    }
    Box(
        modifier = Modifier
            .size(10.dp)
            .background(color, CircleShape)
            .semantics {
                contentDescription = label
            },
    )
}

@Composable
fun SectionHeader(title: String, subtitle: String = "") {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
        // With a subtitle the row splits 1 : 1.6, leaving the title about 38% of the width;
        // without one the title fills the row.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                modifier = Modifier.weight(1.6f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
