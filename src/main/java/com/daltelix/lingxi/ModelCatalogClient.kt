/*
 * Fetches a provider's model list over HTTPS and passes a Result of catalog entries to a callback.
 * fetch builds the request with the companion helpers, enqueues it on one OkHttp client and turns
 * every failure into a user-facing message. The companion derives the models endpoint, parses the
 * JSON "data" array into sorted unique entries, and hashes provider, endpoint and key into a cache
 * scope.
 */
package com.daltelix.lingxi

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ModelCatalogClient {
    /**
     * Redirects are refused, so a 3xx reply is not followed and fails with the generic HTTP
     * message, e.g. "HTTP 301".
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun fetch(
        provider: AdviceProviderType,
        apiUrl: String,
        apiKey: String,
        callback: (Result<List<ModelCatalogEntry>>) -> Unit,
    ) {
        // A blank key or a non-HTTPS endpoint is reported to the callback at once, and no call is
        // made.
        val request = runCatching { buildRequest(provider, apiUrl, apiKey) }.getOrElse {
            callback(Result.failure(IllegalArgumentException("请确认当前服务的 Key 和 HTTPS 地址已配置")))
            return
        }
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(IOException("模型列表获取失败，请检查网络后重试；仍可使用已有模型，稍后刷新重试")))
            }

            override fun onResponse(call: Call, response: Response) {
                // This runs on an OkHttp dispatcher thread; any parse error, an empty list
                // included, becomes one fixed IOException.
                val result = ModelHttpResponse.read(response, { code ->
                    when (code) {
                        401, 403 -> "服务未允许获取模型列表，请核对 Key 权限；已有配置保持不变"
                        429 -> "模型列表请求过于频繁，请稍后刷新"
                        404, 405 -> "当前服务未提供模型列表接口，可继续使用已有模型，稍后刷新重试"
                        else -> "模型列表获取失败（HTTP $code），请稍后刷新重试"
                    }
                }) { body ->
                    runCatching { parseEntries(body) }.getOrElse {
                        throw IOException("服务未返回有效模型列表，可继续使用已有模型，稍后刷新重试")
                    }
                }.recoverCatching {
                    // Known HTTP and parse failures pass through; anything else becomes a generic network error
                    when (it) {
                        is IllegalStateException -> throw it
                        is IOException -> if (it.message == "服务未返回有效模型列表，可继续使用已有模型，稍后刷新重试") throw it
                        else -> Unit
                    }
                    throw IOException("模型列表获取失败，请检查网络后重试；可继续使用已有模型，稍后刷新重试")
                }
                callback(result)
            }
        })
    }

    fun close() {
        // Cancels queued and running calls, then evicts idle pooled connections.
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
    }

    companion object {
        internal fun endpoint(provider: AdviceProviderType, apiUrl: String): String {
            val value = if (provider == AdviceProviderType.DEEPSEEK) "https://api.deepseek.com/models"
            else ChatCompletionsClient.normalizeEndpoint(apiUrl).toHttpUrl()
                .let { url ->
                    val path = url.encodedPath.dropLast("/chat/completions".length) + "/models"
                    url.newBuilder().encodedPath(path).query(null).fragment(null).build().toString()
                }
            // Both branches must yield HTTPS with no user name or password, or an
            // IllegalArgumentException is thrown.
            return value.toHttpUrl().takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
                ?.toString() ?: throw IllegalArgumentException("模型地址必须为 HTTPS 且不含登录信息")
        }

        internal fun buildRequest(provider: AdviceProviderType, apiUrl: String, apiKey: String): Request {
            // The key is trimmed before it goes into the Bearer header.
            if (apiKey.isBlank()) throw IllegalArgumentException("请先配置当前服务的 Key")
            return Request.Builder()
                .url(endpoint(provider, apiUrl))
                .header("Authorization", "Bearer ${apiKey.trim()}")
                .header("User-Agent", "OpenAI/Python 1.109.1")
                .header("Accept", "application/json")
                .get()
                .build()
        }

        internal fun parseModels(body: String): List<String> = parseEntries(body).map { it.id }

        internal fun parseEntries(body: String): List<ModelCatalogEntry> {
            val data = JSONObject(body).getJSONArray("data")
            return (0 until data.length()).mapNotNull { index ->
                val item = data.optJSONObject(index)
                val id = ModelResponseText.text(item, "id").trim()
                // A blank name or one with control characters becomes empty and the entry is kept;
                // an id like that drops the entry.
                val name = ModelResponseText.text(item, "name").trim().takeIf { it.isNotBlank() && it.none(Char::isISOControl) }.orEmpty()
                id.takeIf { it.isNotBlank() && it.none(Char::isISOControl) }?.let { ModelCatalogEntry(it, name) }
            }.distinctBy { it.id }.sortedBy { it.id }.ifEmpty {
                // The first occurrence of each id wins before sorting, and a list with no valid
                // ids throws.
                throw IllegalArgumentException("模型列表为空")
            }
        }

        internal fun cacheScope(provider: AdviceProviderType, apiUrl: String, apiKey: String): String {
            // Falls back to the trimmed raw URL when no endpoint can be derived.
            val scopeUrl = runCatching { endpoint(provider, apiUrl) }.getOrDefault(apiUrl.trim())
            val value = "${provider.storageValue}\n$scopeUrl\n${apiKey.trim()}".toByteArray()
            // The newline-joined parts are hashed with SHA-256 into 64 lowercase hex characters,
            // so the key does not appear in plain form.
            return MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
        }
    }
}
