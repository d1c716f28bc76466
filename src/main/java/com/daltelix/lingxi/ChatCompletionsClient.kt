/*
 * Sends prompts to an HTTPS chat completions endpoint and turns the replies into advice, chat
 * text, summaries or a connection check. Advice and chat go through LiveModelHttp, which passes a
 * stream flag to the request builder. Summaries go through LiveModelHttp.executeSummary, and the
 * connection test uses this class's own enqueued call. Every request is built by buildPayload and
 * sent to the normalized endpoint with a bearer key over one shared OkHttpClient, which close
 * cancels and drains.
 */
package com.daltelix.lingxi

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ChatCompletionsClient(
    private val apiKey: String,
    private val model: String,
    apiUrl: String,
    reasoningEffort: String = DEFAULT_REASONING_EFFORT
) : AdviceProvider {
    override val displayName: String = "兼容模型"
    /**
     * Normalized in the constructor, so a non-HTTPS URL throws when the client is created, not on
     * the first request.
     */
    private val endpoint = normalizeEndpoint(apiUrl)
    /**
     * Unknown values fall back to the default, so the payload never carries an unsupported effort.
     */
    private val reasoningEffort = normalizeReasoningEffort(reasoningEffort)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    override fun requestAdvice(request: AdviceRequest, callback: (Result<AdviceResponse>) -> Unit) {
        startAdvice(request, callback)
    }

    /**
     * Runs as a non-chat request with a no-op text listener, then parses the whole reply into
     * advice; a parse exception becomes a failure through mapCatching.
     */
    override fun startAdvice(
        request: AdviceRequest,
        callback: (Result<AdviceResponse>) -> Unit
    ): LiveRequest = liveRequest(AdviceProtocol.advicePrompt(request), false, {}) { result ->
        callback(result.mapCatching { AdviceProtocol.parseAdvice(it, request.triggerReason) })
    }

    override fun requestChat(
        request: AdviceRequest,
        onText: (String) -> Unit,
        callback: (Result<String>) -> Unit
    ): LiveRequest = liveRequest(AdviceProtocol.chatPrompt(request), true, onText, callback)

    /**
     * Chat gets a 2,000 token cap and advice 1,000; the stream key is added only when
     * LiveModelHttp asks for streaming.
     */
    private fun liveRequest(
        prompt: String,
        chat: Boolean,
        onText: (String) -> Unit,
        callback: (Result<String>) -> Unit
    ): LiveRequest = LiveModelHttp.execute(httpClient, { stream ->
        val payload = buildPayload(prompt, model, false, reasoningEffort, if (chat) 2_000 else 1_000)
        if (stream) payload.put("stream", true)
        Request.Builder().url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", "OpenAI/Python 1.109.1")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
    }, chat, onText, callback)

    override fun formatMeeting(
        scene: String,
        transcript: String,
        callback: (Result<String>) -> Unit
    ) = summaryRequest(AdviceProtocol.recordPrompt(scene, transcript), callback)

    override fun formatRecording(
        request: RecordingSummaryRequest,
        callback: (Result<String>) -> Unit
    ) = summaryRequest(RecordingSummaryPrompt.build(request), callback)

    /**
     * Checks configuration before any call, unlike the live paths; summaries get an 8,192 token
     * cap and always send stream explicitly.
     */
    private fun summaryRequest(prompt: String, callback: (Result<String>) -> Unit) {
        if (apiKey.isBlank() || model.isBlank()) {
            callback(Result.failure(IllegalStateException("兼容模型配置不完整")))
            return
        }
        LiveModelHttp.executeSummary(httpClient, { stream ->
            val payload = buildPayload(prompt, model, false, reasoningEffort, 8192)
                .put("stream", stream)
            Request.Builder().url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .header("User-Agent", "OpenAI/Python 1.109.1")
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        }, callback)
    }

    override fun testConnection(callback: (Result<String>) -> Unit) {
        // Effort none leaves reasoning_effort out and 24 tokens keeps the probe small; a blank
        // reply becomes the fixed success text, and any reply is cut to 80 characters.
        execute(buildPayload("请只回复：连接成功", model, false, "none", 24)) { result ->
            callback(result.map { it.ifBlank { "连接成功" }.take(80) })
        }
    }

    override fun close() {
        // Cancels queued and running calls, then evicts idle pooled connections.
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
    }

    private fun execute(payload: JSONObject, callback: (Result<String>) -> Unit) {
        if (apiKey.isBlank()) {
            callback(Result.failure(IllegalStateException("兼容模型 API Key 未配置")))
            return
        }
        if (model.isBlank()) {
            callback(Result.failure(IllegalStateException("兼容模型名称未配置")))
            return
        }
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .header("User-Agent", "OpenAI/Python 1.109.1")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // The callback runs on an OkHttp dispatcher thread; transport errors fail directly, and
        // responses go to ModelHttpResponse.read with an HTTP error message factory and
        // parseContent.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) = callback(Result.failure(error))

            override fun onResponse(call: Call, response: Response) {
                callback(
                    ModelHttpResponse.read(
                        response,
                        { code: Int -> "兼容模型请求失败：HTTP $code" },
                        Companion::parseContent
                    )
                )
            }
        })
    }

    companion object {
        const val DEFAULT_URL = "https://api.openai.com/v1/chat/completions"
        const val DEFAULT_MODEL = "gpt-5.6-sol"
        const val DEFAULT_REASONING_EFFORT = "low"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val SUPPORTED_REASONING_EFFORTS = setOf("none", "low", "medium", "high")

        // Accepts a base URL, a /v1 URL or the full chat completions URL.
        internal fun normalizeEndpoint(value: String?): String {
            val trimmed = value?.trim().orEmpty().ifBlank { DEFAULT_URL }
            require(trimmed.startsWith("https://", ignoreCase = true)) { "模型 URL 必须使用 HTTPS" }
            val path = trimmed.trimEnd('/')
            return when {
                path.endsWith("/chat/completions", ignoreCase = true) -> path
                path.endsWith("/v1", ignoreCase = true) -> "$path/chat/completions"
                else -> "$path/v1/chat/completions"
            }
        }

        /**
         * For example " High " becomes high, while null or an unknown value becomes low.
         */
        internal fun normalizeReasoningEffort(value: String?): String =
            value?.trim()?.lowercase(Locale.ROOT)?.takeIf { it in SUPPORTED_REASONING_EFFORTS }
                ?: DEFAULT_REASONING_EFFORT

        /**
         * Sends one user message at temperature 0.3; structured asks for a JSON object, and effort
         * none or a null cap leaves that key out.
         */
        internal fun buildPayload(
            prompt: String,
            model: String,
            structured: Boolean,
            reasoningEffort: String = DEFAULT_REASONING_EFFORT,
            maxTokens: Int? = null
        ): JSONObject = JSONObject()
            .put("model", model.trim())
            .put("temperature", 0.3)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            .apply {
                if (structured) put("response_format", JSONObject().put("type", "json_object"))
                if (reasoningEffort != "none") put("reasoning_effort", reasoningEffort)
                if (maxTokens != null) put("max_tokens", maxTokens)
            }

        internal fun parseContent(responseBody: String): String =
            ModelResponseText.completion(responseBody)
    }
}
