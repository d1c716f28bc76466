/*
 * Talks to the workbench through JSON POSTs over HTTPS. origin checks the address and puts it in
 * standard form, and post builds the endpoint URL from it, adds the bearer credential from a
 * binding and parses the reply. pair calls post without a credential to trade a pairing code for a
 * new binding.
 */
package com.daltelix.lingxi

import android.os.Build

import java.net.URI
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object WorkbenchProtocol {

    /**
     * Redirects are off, so a 3xx reply is not successful and post throws WorkbenchFailure with
     * that code.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** 归一成规范 HTTPS origin（无尾斜杠）；非 https 不放行。 */
    fun origin(value: String): String {
        val raw = value.trim()
        val uri = URI(raw)
        val loopback = uri.host in listOf("127.0.0.1", "10.0.2.2", "localhost")
        // The scheme comparison is case-sensitive, so only lowercase https passes.
        require(uri.scheme == "https") { "请使用HTTPS工作台地址" }
        require(!uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null
            && uri.fragment == null && (uri.path.isNullOrBlank() || uri.path == "/")) { "工作台地址格式无效" }
        return raw.trimEnd('/')
    }

    fun post(binding: WorkbenchBinding, op: String, body: JSONObject, paired: Boolean = true): JSONObject {
        val builder = Request.Builder()
            .url("${origin(binding.origin)}/api/meetings/lingxi/worker/$op")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        if (paired) builder.header("Authorization", "Bearer ${binding.id}.${binding.token}")
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw WorkbenchFailure(response.code)
            val text = response.body?.string().orEmpty()
            // The whole body is read before the size check, which rejects 200,000 characters or
            // more.
            require(text.length < 200_000) { "工作台响应过大" }
            return JSONObject(text)
        }
    }

    fun pair(origin: String, code: String): WorkbenchBinding {
        // Exactly 32 lowercase hex characters after trimming.
        require(Regex("[a-f0-9]{32}").matches(code.trim())) { "配对码格式无效" }
        val normalized = origin(origin)
        val payload = post(
            WorkbenchBinding(normalized, "", ""),
            "pair",
            JSONObject().put("code", code.trim()).put("name", "灵犀 · ${Build.MODEL.take(50)}"),
            paired = false,
        )
        val id = payload.getString("id")
        val token = payload.getString("token")
        require(Regex("[a-f0-9-]{36}").matches(id) && Regex("[a-f0-9]{64}").matches(token)) { "工作台配对响应无效" }
        return WorkbenchBinding(normalized, id, token)
    }
}
