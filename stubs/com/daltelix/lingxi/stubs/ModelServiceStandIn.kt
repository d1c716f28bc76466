/*
 * Stand-in for a chat-completions language model (DeepSeek's /chat/completions and /models, or a
 * compatible relay's /v1/...). It checks the Bearer key and answers from the prompt, not from a fixed
 * text: the advice prompt gets one advice JSON object built from the last transcript line, a chat
 * prompt an answer built from the user's question, a summary or meeting-record prompt Markdown built
 * from the material. With "stream" it answers as text/event-stream data: chunks ending in [DONE].
 * It is not a language model.
 */
package com.daltelix.lingxi.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ModelServiceStandIn {
    var apiKey = "standin-key"
    val models = listOf("standin-chat" to "Stand-in Chat", "standin-reasoner" to "Stand-in Reasoner")
    /** The prompts of the chat-completion requests, in the order they came. */
    val prompts = CopyOnWriteArrayList<String>()
    /** Bytes per 50 ms of a streamed answer; small values let a test stop an answer midway. */
    @Volatile var streamBytesPer50Ms = 4096L

    fun reset() {
        prompts.clear()
        streamBytesPer50Ms = 4096L
    }

    fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") != "Bearer $apiKey") {
            return json(401, JSONObject().put("error", JSONObject().put("message", "invalid api key")))
        }
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            request.method == "GET" && (path == "/models" || path == "/v1/models") -> json(
                200,
                JSONObject().put("object", "list").put(
                    "data",
                    JSONArray(models.map { (id, name) -> JSONObject().put("id", id).put("name", name).put("object", "model") }),
                ),
            )
            request.method == "POST" && path.endsWith("/chat/completions") -> complete(JSONObject(request.body.readUtf8()))
            else -> json(404, JSONObject().put("error", JSONObject().put("message", "no such path")))
        }
    }

    private fun complete(body: JSONObject): MockResponse {
        val prompt = body.getJSONArray("messages").getJSONObject(0).getString("content")
        prompts += prompt
        val answer = answer(prompt)
        if (!body.optBoolean("stream")) {
            return json(
                200,
                JSONObject().put("id", "standin").put("object", "chat.completion").put(
                    "choices",
                    JSONArray().put(
                        JSONObject().put("index", 0).put("finish_reason", "stop")
                            .put("message", JSONObject().put("role", "assistant").put("content", answer)),
                    ),
                ),
            )
        }
        val events = buildString {
            answer.chunked(8).forEach { piece ->
                val delta = JSONObject().put("index", 0).put("delta", JSONObject().put("content", piece)).put("finish_reason", JSONObject.NULL)
                append("data: ${JSONObject().put("choices", JSONArray().put(delta))}\n\n")
            }
            val last = JSONObject().put("index", 0).put("delta", JSONObject()).put("finish_reason", "stop")
            append("data: ${JSONObject().put("choices", JSONArray().put(last))}\n\n")
            append("data: [DONE]\n\n")
        }
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events)
            .throttleBody(streamBytesPer50Ms, 50, TimeUnit.MILLISECONDS)
    }

    private fun answer(prompt: String): String = when {
        prompt.contains("请只回复：连接成功") -> "连接成功"
        prompt.contains("严格输出一个JSON对象") -> {
            val line = lines(prompt.substringAfter("最近对话：")).lastOrNull().orEmpty()
            JSONObject().put("should_suggest", line.isNotEmpty()).put("title", "回应现场问题")
                .put("risk_level", "notice").put("risk_reason", "问题待回应")
                .put("advice", if (line.isEmpty()) "" else "针对“${line.take(40)}”，先确认对方关心的范围，再给出有依据的回答。")
                .put("talking_points", JSONArray().put("说明已知事实和待确认部分"))
                .put("next_step", "").put("watch", "先确认再回答")
                .toString()
        }
        prompt.contains("用户问题：") -> {
            val question = prompt.substringAfter("用户问题：").trim()
            val heard = lines(prompt.substringAfter("现场转写：").substringBefore("用户问题：")).lastOrNull()
            "关于“$question”：" + (heard?.let { "现场最近提到“$it”。" } ?: "现场暂无相关转写。") +
                "建议先给出结论，再补充依据，并说明哪些信息仍需确认。"
        }
        prompt.contains("录音素材：") || prompt.contains("原始转写：") -> {
            val material = lines(prompt.substringAfter(if (prompt.contains("录音素材：")) "录音素材：" else "原始转写："))
            buildString {
                appendLine("## 内容整理")
                appendLine()
                material.take(40).forEach { appendLine("- $it") }
                appendLine()
                appendLine("## 核心结论")
                appendLine()
                append("- 共整理 ${material.size} 段内容")
            }
        }
        else -> "已收到：${prompt.take(40)}"
    }

    private fun lines(text: String) = text.lines().map(String::trim).filter(String::isNotEmpty)

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
