/*
 * Stand-in for the desktop workbench's side of the phone protocol (POST
 * /api/meetings/lingxi/worker/{pair,poll,push}). It issues a 32-hex pairing code; pair answers a
 * 36-character id and a 64-hex token; poll and push need "Bearer <id>.<token>". Once a poll names a
 * phone session, each poll asks for that session's lines after the last seq it holds, and push
 * stores the segments in seq order with the partial, state and warning. What it holds is shown at
 * GET /api/meetings/lingxi/standin/session. It is not the desktop program.
 */
package com.daltelix.lingxi.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.TreeMap
import java.util.UUID

class WorkbenchStandIn {
    private val random = SecureRandom()
    var code = hex(16)
        private set
    private var id = ""
    private var token = ""
    private var session = ""
    private val segments = TreeMap<Int, String>()
    @Volatile var partial = ""
        private set
    @Volatile var state = ""
        private set
    @Volatile var warning = ""
        private set

    /** What a user pastes into the app's card. */
    fun pairingJson(origin: String): String = JSONObject().put("origin", origin).put("code", code).toString()

    @Synchronized
    fun reset() {
        code = hex(16)
        id = ""
        token = ""
        session = ""
        segments.clear()
        partial = ""
        state = ""
        warning = ""
    }

    @Synchronized
    fun lines(): List<String> = segments.values.toList()

    @Synchronized
    fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (request.method == "GET" && path.endsWith("/standin/session")) return json(200, held())
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
        return when (path.substringAfterLast('/')) {
            "pair" -> if (body.optString("code") != code) {
                json(403, JSONObject().put("error", "pairing code does not match"))
            } else {
                id = UUID.randomUUID().toString()
                token = hex(32)
                json(200, JSONObject().put("id", id).put("token", token))
            }
            "poll", "push" -> when {
                id.isEmpty() || request.getHeader("Authorization") != "Bearer $id.$token" -> json(401, JSONObject().put("error", "unauthorized"))
                path.endsWith("poll") -> poll(body)
                else -> push(body)
            }
            else -> json(404, JSONObject().put("error", "no such path"))
        }
    }

    private fun poll(body: JSONObject): MockResponse {
        val phoneSession = body.optString("phoneSessionId")
        if (phoneSession.isEmpty()) return json(200, JSONObject())
        if (phoneSession != session) {
            session = phoneSession
            segments.clear()
            partial = ""
        }
        val request = JSONObject().put("id", UUID.randomUUID().toString()).put("phoneSessionId", session)
            .put("afterSeq", segments.lastKeyOrNull() ?: -1)
        return json(200, JSONObject().put("request", request))
    }

    private fun push(body: JSONObject): MockResponse {
        if (body.optString("phoneSessionId") != session) return json(409, JSONObject().put("error", "request ended"))
        val pushed = body.optJSONArray("segments") ?: JSONArray()
        for (i in 0 until pushed.length()) pushed.getJSONObject(i).let { segments[it.getInt("seq")] = it.getString("text") }
        partial = body.optString("partial")
        state = body.optString("state")
        warning = body.optString("warning")
        return json(200, JSONObject().put("ok", true))
    }

    private fun held() = JSONObject().put("phoneSessionId", session).put("state", state).put("partial", partial)
        .put("warning", warning).put("lines", JSONArray(segments.values.toList()))

    private fun TreeMap<Int, String>.lastKeyOrNull() = if (isEmpty()) null else lastKey()

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
