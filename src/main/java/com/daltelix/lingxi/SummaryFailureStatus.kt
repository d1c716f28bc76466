/*
 * Builds a summary failure message chosen by error type and HTTP status, always ending with the
 * same fixed suffix.
 */
package com.daltelix.lingxi

import java.io.IOException
import java.io.InterruptedIOException

fun summaryFailureStatus(error: Throwable): String {
    val reason = when (error) {
        is ModelServiceException -> when (error.status) {
            401, 403 -> "模型账号验证失败，请检查Key与账号权限"
            404 -> "当前模型或接口不可用，请在设置刷新模型列表并重新选择"
            429 -> "模型服务限流或额度不足，请稍后重试或检查额度"
            in 500..599 -> "模型服务暂时不可用，请稍后重试"
            else -> "模型服务拒绝总结请求，请检查所选模型与接口兼容性"
        }
        is InterruptedIOException -> "总结等待超时，请检查网络后重试"
        is IOException -> "总结网络连接中断，请检查网络后重试"
        else -> "总结生成失败，可重试"
    }
    return "$reason；原始转写已保留"
}
