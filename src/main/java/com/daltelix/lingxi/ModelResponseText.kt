/*
 * Pulls the reply text out of a chat-completion JSON body. Error payloads, a finish_reason other
 * than stop, and blank content each throw IllegalStateException with a Chinese user message; an
 * absent or JSON-null finish_reason passes.
 */
package com.daltelix.lingxi

import org.json.JSONObject

object ModelResponseText {
    /**
     * Non-string values, including JSON null, yield an empty string.
     */
    fun text(json: JSONObject?, key: String): String = when (val value = json?.opt(key)) {
        is String -> value
        else -> ""
    }

    fun checkFinish(choice: JSONObject) {
        val reason = choice.opt("finish_reason")
        if (reason == null || reason == JSONObject.NULL || reason == "stop") return
        val message = when (reason) {
            "length" -> "回答超过长度限制，请缩小问题范围"
            else -> "模型未完整生成回答，请稍后重试"
        }
        error(message)
    }

    fun completion(body: String): String {
        val root = JSONObject(body)
        if (root.has("error")) error("模型服务未返回有效回答")
        val choice = root.getJSONArray("choices").getJSONObject(0)
        checkFinish(choice)
        val message = text(choice.optJSONObject("message"), "content").trim()
        check(message.isNotBlank()) { "模型未返回正文" }
        return message
    }
}
