/*
 * Exception for a failed workbench HTTP status, with user-facing text chosen by code.
 */
package com.daltelix.lingxi

class WorkbenchFailure(val code: Int) : Exception(when (code) {
    401 -> "手机连接已失效，请重新配对"
    409 -> "电脑同步请求已结束"
    503 -> "工作台维护中，稍后自动重连"
    else -> "工作台连接失败（$code），稍后重试"
})
