/*
 * Parses a server-sent event stream of chat completion chunks, building up the delta text and
 * reporting the running total after each chunk. Callers feed lines to line, then call result,
 * which flushes any trailing event and checks that the stream finished.
 */
package com.daltelix.lingxi

import org.json.JSONObject

class ChatEventReader(private val onText: (String) -> Unit) {
    private val data = mutableListOf<String>()
    private val text = StringBuilder()
    var finished = false
        private set

    fun line(line: String) {
        when {
            // A blank line ends an event; lines that are not data are ignored.
            line.isBlank() -> flush()
            line.startsWith("data:") -> data += line.removePrefix("data:").removePrefix(" ")
        }
    }

    fun flush() {
        if (data.isEmpty()) return
        val event = data.joinToString("\n")
        data.clear()
        if (event.trim() == "[DONE]") {
            finished = true
            return
        }
        val root = JSONObject(event)
        if (root.has("error")) error("模型服务中断输出")
        val choice = root.optJSONArray("choices")?.optJSONObject(0) ?: return
        val delta = ModelResponseText.text(choice.optJSONObject("delta"), "content")
        if (delta.isNotEmpty()) {
            // Caps the total at 60,000 characters; onText receives all the text so far, not just
            // the delta.
            check(text.length + delta.length <= 60_000) { "回答过长，请缩小问题范围" }
            text.append(delta)
            onText(text.toString())
        }
        if (choice.opt("finish_reason") != null && choice.opt("finish_reason") != JSONObject.NULL) {
            ModelResponseText.checkFinish(choice)
            finished = true
        }
    }

    fun result(): String {
        flush()
        check(finished) { "模型输出连接中断" }
        return text.toString().trim().also { check(it.isNotBlank()) { "模型未返回正文" } }
    }
}
