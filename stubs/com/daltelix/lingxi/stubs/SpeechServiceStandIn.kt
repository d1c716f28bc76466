/*
 * Stand-in for the 讯飞 IAT streaming speech service (WebSocket at /v2/iat). It checks the URL's
 * HMAC-SHA256 signature against the API secret it is given and answers audio frames with results in
 * the protocol's form. It recognises no speech: the text of what the audio says comes from a file
 * (one sentence per line), handed out sentence by sentence as voiced audio arrives. 0.4 s of voice
 * gives a partial result (pgs apd); the pause after it, or an end frame, gives the whole sentence
 * (pgs rpl) with status 2, and the connection closes as after one utterance.
 */
package com.daltelix.lingxi.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

class SpeechServiceStandIn {
    /** The app's credentials as SettingsStore loads them. */
    var apiKey = "YOUR_XFYUN_API_KEY"
    var apiSecret = "YOUR_XFYUN_API_SECRET"
    @Volatile var available = true
        private set
    /** Audio frames received; frames carrying voice. */
    val frames = AtomicInteger()
    val voicedFrames = AtomicInteger()
    private val sentences = CopyOnWriteArrayList<String>()
    private val next = AtomicInteger()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    fun say(lines: List<String>) {
        sentences.clear()
        sentences.addAll(lines.map(String::trim).filter(String::isNotEmpty))
        next.set(0)
        frames.set(0)
        voicedFrames.set(0)
    }

    fun say(file: File) = say(file.readLines())

    /** As if the service went down: open connections drop and new ones are refused until resume. */
    fun stop() {
        available = false
        sockets.forEach { it.cancel() }
        sockets.clear()
    }

    fun resume() {
        available = true
    }

    fun dispatch(request: RecordedRequest): MockResponse {
        if (!available) return MockResponse().setResponseCode(503)
        if (!signed(request)) return MockResponse().setResponseCode(401).setBody("""{"message":"HMAC signature does not match"}""")
        return MockResponse().withWebSocketUpgrade(Utterance())
    }

    private fun signed(request: RecordedRequest): Boolean = runCatching {
        val url = request.requestUrl!!
        val date = url.queryParameter("date")!!
        val host = url.queryParameter("host")!!
        val authorization = String(Base64.getDecoder().decode(url.queryParameter("authorization")!!))
        val fields = Regex("(\\w+)=\"([^\"]*)\"").findAll(authorization).associate { it.groupValues[1] to it.groupValues[2] }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal("host: $host\ndate: $date\nGET ${url.encodedPath} HTTP/1.1".toByteArray()))
        fields["api_key"] == apiKey && fields["algorithm"] == "hmac-sha256" && fields["signature"] == expected
    }.getOrDefault(false)

    private inner class Utterance : WebSocketListener() {
        private var voicedMs = 0
        private var silentMs = 0
        private var partialSent = false
        private var done = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (done) return
            val data = JSONObject(text).getJSONObject("data")
            val pcm = Base64.getDecoder().decode(data.optString("audio"))
            if (pcm.isNotEmpty()) {
                frames.incrementAndGet()
                val ms = pcm.size / 32
                if (voiced(pcm)) {
                    voicedFrames.incrementAndGet()
                    voicedMs += ms
                    silentMs = 0
                } else if (voicedMs > 0) {
                    silentMs += ms
                }
            }
            when {
                data.optInt("status") == 2 || (voicedMs >= 400 && silentMs >= 320) -> finish(webSocket)
                voicedMs >= 400 && !partialSent && next.get() < sentences.size -> {
                    partialSent = true
                    val sentence = sentences[next.get()]
                    webSocket.send(result(1, JSONObject().put("sn", 1).put("pgs", "apd"), sentence.take(sentence.length / 2)))
                }
            }
        }

        private fun finish(webSocket: WebSocket) {
            done = true
            val sentence = if (voicedMs >= 400) sentences.getOrNull(next.getAndIncrement()).orEmpty() else ""
            val slice = if (partialSent) JSONObject().put("sn", 2).put("pgs", "rpl").put("rg", JSONArray(listOf(1, 1)))
            else JSONObject().put("sn", 1).put("pgs", "apd")
            webSocket.send(result(2, slice.put("ls", true), sentence))
            webSocket.close(1000, null)
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    private fun result(status: Int, slice: JSONObject, text: String): String {
        val words = JSONArray().put(JSONObject().put("bg", 0).put("cw", JSONArray().put(JSONObject().put("w", text).put("sc", 0))))
        return JSONObject().put("code", 0).put("message", "success").put("sid", "iat-stand-in")
            .put("data", JSONObject().put("status", status).put("result", slice.put("ws", words)))
            .toString()
    }

    /** The app's own measure: mean absolute 16-bit sample of at least 250. */
    private fun voiced(pcm: ByteArray): Boolean {
        val samples = pcm.size / 2
        if (samples == 0) return false
        var total = 0L
        for (i in 0 until samples) total += abs(((pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)).toShort().toInt())
        return total / samples >= 250
    }
}
