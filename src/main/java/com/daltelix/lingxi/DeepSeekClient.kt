/*
 * Sends prompts to the DeepSeek chat completions endpoint over one shared OkHttpClient and returns
 * the reply text through callbacks. Advice and chat go through LiveModelHttp.execute, which
 * supplies the stream flag to the request builder lambda. Summaries go through
 * LiveModelHttp.executeSummary, and the connection test enqueues a plain call. Every body starts
 * from buildRequestPayload. close cancels every call on the shared client, so it belongs after the
 * last request.
 */
package com.daltelix.lingxi

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The apiKey is sent as a Bearer token, and a blank model falls back to DEFAULT_MODEL through
 * normalizeModel.
 */
class DeepSeekClient(
    private val apiKey: String,
    private val model: String = DEFAULT_MODEL
) : AdviceProvider {
    override val displayName = "DeepSeek"

    /**
     * Every request path uses this client, so these timeouts and close() apply to all of them.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Drops the LiveRequest that startAdvice returns, leaving this caller no handle to the running
     * call.
     */
    override fun requestAdvice(request: AdviceRequest, callback: (Result<AdviceResponse>) -> Unit) {
        startAdvice(request, callback)
    }

    /**
     * Non-chat mode asks for a JSON object capped at 1,000 tokens and ignores streamed text.
     * mapCatching turns a parse exception into a failed Result.
     */
    override fun startAdvice(
        request: AdviceRequest,
        callback: (Result<AdviceResponse>) -> Unit
    ): LiveRequest = liveRequest(AdviceProtocol.advicePrompt(request), false, {}) { result ->
        callback(
            result.mapCatching { AdviceProtocol.parseAdvice(it, request.triggerReason) }
        )
    }

    /**
     * Chat mode sends free text capped at 2,000 tokens and passes onText through to LiveModelHttp.
     */
    override fun requestChat(
        request: AdviceRequest,
        onText: (String) -> Unit,
        callback: (Result<String>) -> Unit
    ): LiveRequest = liveRequest(AdviceProtocol.chatPrompt(request), true, onText, callback)

    // Chat replies are free text; advice replies are requested as a JSON object.
    private fun liveRequest(
        prompt: String,
        chat: Boolean,
        onText: (String) -> Unit,
        callback: (Result<String>) -> Unit
    ): LiveRequest = LiveModelHttp.execute(
        client = httpClient,
        request = { stream ->
            Request.Builder()
                .url(API_URL)
                .header("Authorization", "Bearer $apiKey")
                .post(buildRequestPayload(prompt, model, structured = !chat, realtime = true)
                    .put("max_tokens", if (chat) 2_000 else 1_000)
                    .apply { if (stream) put("stream", true) }
                    .toString()
                    .toRequestBody(JSON_MEDIA_TYPE))
                .build()
        },
        chat,
        onText = onText,
        callback = callback
    )

    override fun formatMeeting(scene: String, transcript: String, callback: (Result<String>) -> Unit) {
        summaryRequest(AdviceProtocol.recordPrompt(scene, transcript), callback)
    }

    /**
     * Shares the summary path with formatMeeting; only the prompt builder differs.
     */
    override fun formatRecording(request: RecordingSummaryRequest, callback: (Result<String>) -> Unit) {
        summaryRequest(RecordingSummaryPrompt.build(request), callback)
    }

    /**
     * A blank key fails at once with IllegalStateException, and no call is made. Otherwise up to
     * 8,192 output tokens are allowed, and the stream flag is written exactly as given.
     */
    private fun summaryRequest(prompt: String, callback: (Result<String>) -> Unit) {
        if (apiKey.isBlank()) {
            callback(Result.failure(IllegalStateException("DeepSeek API Key 未配置")))
            return
        }
        LiveModelHttp.executeSummary(
            client = httpClient,
            request = { stream ->
                Request.Builder()
                    .url(API_URL)
                    .header("Authorization", "Bearer $apiKey")
                    .post(buildRequestPayload(prompt, model, structured = false, realtime = true)
                        .put("max_tokens", 8_192)
                        .put("stream", stream)
                        .toString()
                        .toRequestBody(JSON_MEDIA_TYPE))
                    .build()
            },
            callback = callback
        )
    }

    /**
     * Sends a fixed short free-text prompt and keeps the first 80 characters of the reply.
     */
    @Throws(JSONException::class)
    override fun testConnection(callback: (Result<String>) -> Unit) {
        request(prompt = "请只回复：连接成功", structured = false) { result ->
            callback(result.map { it.ifBlank { "" }.take(80) })
        }
    }

    /**
     * Cancels queued and running calls, whose callbacks then see a failure, and evicts idle pooled
     * connections.
     */
    override fun close() {
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
    }

    /**
     * The payload here omits max_tokens and the thinking switch. The call is enqueued, so the
     * callback runs on an OkHttp worker thread, not the caller's thread.
     */
    @Throws(JSONException::class)
    private fun request(
        prompt: String,
        structured: Boolean,
        callback: (Result<String>) -> Unit
    ) {
        if (apiKey.isBlank()) {
            callback(Result.failure(IllegalStateException("DeepSeek API Key 未配置")))
            return
        }
        val body = buildRequestPayload(prompt, model, structured)
            .toString()
            .toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(API_URL)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                callback(Result.failure(error))
            }
            // ModelHttpResponse.read builds the Result, with ModelResponseText.completion
            // extracting the text, and that Result reaches the callback unchanged.
            override fun onResponse(call: Call, response: Response) {
                callback(
                    ModelHttpResponse.read(response, { it.toString() }) { content ->
                        ModelResponseText.completion(content)
                    }
                )
            }
        })
    }

    companion object {
        const val DEFAULT_MODEL = "deepseek-flash"

        private const val API_URL = "https://api.deepseek.com/chat/completions"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * With structured = true and realtime = false, the object holds the model, temperature
         * 0.3, one user message and response_format json_object. Callers append max_tokens and
         * stream afterwards.
         */
        @Throws(JSONException::class)
        internal fun buildRequestPayload(
            prompt: String,
            model: String = DEFAULT_MODEL,
            structured: Boolean = true,
            realtime: Boolean = false
        ): JSONObject = JSONObject()
            .put("model", normalizeModel(model))
            .put("temperature", 0.3)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            .apply {
                if (structured) put("response_format", JSONObject().put("type", "json_object"))
                // Realtime requests turn the model's thinking phase off.
                if (realtime) put("thinking", JSONObject().put("type", "disabled"))
            }

        internal fun parseAdviceContent(content: String): AdviceResponse =
            AdviceProtocol.parseAdvice(content)

        /**
         * Null, empty or whitespace-only names become DEFAULT_MODEL, and others are trimmed, so "
         * m " becomes "m".
         */
        internal fun normalizeModel(model: String?): String =
            model?.trim()?.ifBlank { null } ?: DEFAULT_MODEL
    }
}
