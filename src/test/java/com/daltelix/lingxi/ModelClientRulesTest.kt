/*
 * Unit-tests the model client rules: endpoint and catalog URLs, reasoning-effort values, catalog
 * parsing and cache scoping, streamed-event accumulation, and LiveModelHttp's fallback, retry and
 * cancellation. The HTTP tests share one MockWebServer. Each test's requests take the queued
 * responses in order, so a test must enqueue exactly as many responses as its requests will use.
 * The server is shut down after every test.
 */
package com.daltelix.lingxi

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ModelClientRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server with an empty
     * response queue.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun relayUrlsMustBeHttpsAndEffortsKnown() {
        // Surrounding spaces and the trailing slash are dropped before the chat path is appended.
        // The next line expects a bare origin to gain /v1 as well.
        assertEquals("https://relay.example/v1/chat/completions", ChatCompletionsClient.normalizeEndpoint(" https://relay.example/v1/ "))
        assertEquals("https://relay.example/v1/chat/completions", ChatCompletionsClient.normalizeEndpoint("https://relay.example"))
        // Plain http is rejected with IllegalArgumentException and is not upgraded.
        assertThrows(IllegalArgumentException::class.java) { ChatCompletionsClient.normalizeEndpoint("http://relay.example/v1") }
        assertEquals("https://relay.example/v1/models", ModelCatalogClient.endpoint(AdviceProviderType.COMPATIBLE, "https://relay.example/v1/chat/completions"))
        // A URL carrying user credentials makes the catalog endpoint fail too.
        assertThrows(IllegalArgumentException::class.java) { ModelCatalogClient.endpoint(AdviceProviderType.COMPATIBLE, "https://u:p@relay.example") }
        assertEquals("high", ChatCompletionsClient.normalizeReasoningEffort(" HIGH"))
        // Effort values are matched after trimming and ignoring case. A value outside the accepted
        // English levels, such as 高, comes back as low.
        assertEquals("low", ChatCompletionsClient.normalizeReasoningEffort("高"))
        // With none, the built payload leaves the reasoning_effort key out entirely.
        assertFalse(ChatCompletionsClient.buildPayload("p", "m", false, "none").has("reasoning_effort"))
    }

    @Test
    fun catalogsDropBadIdsKeepFirstDuplicatesAndScopeByKey() {
        // Five ids go in. The blank id and the one with a control character are dropped, and the
        // second b is ignored so the first keeps its name B. The expected list puts a before b
        // although b came first.
        val entries = ModelCatalogClient.parseEntries("""{"data":[{"id":"b","name":"B"},{"id":" "},{"id":"a\u0007"},{"id":"b","name":"X"},{"id":"a"}]}""")
        assertEquals(listOf(ModelCatalogEntry("a"), ModelCatalogEntry("b", "B")), entries)
        // An empty data array is an error, not an empty catalog.
        assertThrows(IllegalArgumentException::class.java) { ModelCatalogClient.parseEntries("""{"data":[]}""") }
        val scope = ModelCatalogClient.cacheScope(AdviceProviderType.COMPATIBLE, "https://relay.example/v1", "key1")
        // The scope ignores a missing /v1 and spaces around the key. A different key gives a
        // different scope, so catalogs cached under one key are not served for another.
        assertEquals(scope, ModelCatalogClient.cacheScope(AdviceProviderType.COMPATIBLE, "https://relay.example", " key1 "))
        assertNotEquals(scope, ModelCatalogClient.cacheScope(AdviceProviderType.COMPATIBLE, "https://relay.example/v1", "key2"))
        // Encoding and then decoding must give back an equal snapshot, including the 7 stored
        // beside the entries.
        assertEquals(ModelCatalogSnapshot(entries, 7), ModelCatalogCache.decode(ModelCatalogCache.encode(ModelCatalogSnapshot(entries, 7))))
    }

    @Test
    fun streamedAnswersAccumulateAndMustFinish() {
        val seen = mutableListOf<String>()
        val reader = ChatEventReader { seen += it }
        // A blank line ends each event. The second event's JSON is split over two data lines,
        // which must be joined before parsing. The callback receives the running total, so seen
        // holds 你 and then 你好.
        listOf("data: {\"choices\":[{\"delta\":{\"content\":\"你\"}}]}", "", "data: {\"choices\":[{\"delta\":{\"content\":\"好\"},", "data: \"finish_reason\":null}]}", "").forEach(reader::line)
        assertEquals(listOf("你", "你好"), seen)
        // Until the [DONE] marker arrives, the answer counts as unfinished and result throws.
        assertThrows(IllegalStateException::class.java) { reader.result() }
        reader.line("data: [DONE]")
        assertEquals("你好", reader.result())
        val cut = ChatEventReader {}
        // A finish_reason of length marks a cut-off answer, which throws once the blank line
        // closes the event.
        assertThrows(IllegalStateException::class.java) { cut.line("data: {\"choices\":[{\"delta\":{\"content\":\"长\"},\"finish_reason\":\"length\"}]}"); cut.line("") }
        // A completion body that carries an error object throws instead of returning text.
        assertThrows(IllegalStateException::class.java) { ModelResponseText.completion("""{"error":{"message":"x"}}""") }
    }

    /**
     * Runs one LiveModelHttp.execute against the mock server and blocks until its callback fires.
     * The request factory is told whether a stream is wanted and puts that in the query, so the
     * test can see which kind was sent. Returns the outcome and every piece of text shown along
     * the way.
     */
    private fun call(chat: Boolean): Pair<Result<String>, List<String>> {
        val done = CountDownLatch(1)
        val shown = mutableListOf<String>()
        var outcome: Result<String>? = null
        LiveModelHttp.execute(OkHttpClient(), { stream ->
            Request.Builder().url(server.url("/chat/completions?stream=$stream")).get().build()
        }, chat, { shown += it }) { outcome = it; done.countDown() }
        // Fails the test rather than hanging if no callback arrives within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return outcome!! to shown
    }

    /**
     * Builds a non-streamed completion ending with stop. The text is placed into the JSON
     * unescaped, so it must not contain quotes.
     */
    private fun completion(text: String) = MockResponse().setBody("""{"choices":[{"message":{"content":"$text"},"finish_reason":"stop"}]}""")

    @Test
    fun aRefusedStreamFallsBackToAPlainAnswerAndServerErrorsAreRetriedOnce() {
        // A 400 on the streamed chat request makes the client retry without streaming. The plain
        // answer still reaches the shown callback.
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(completion("好的"))
        val (answer, shown) = call(chat = true)
        assertEquals("好的", answer.getOrThrow())
        assertEquals(listOf("好的"), shown)
        // Discards the first, streamed request so that the next takeRequest returns the fallback.
        server.takeRequest()
        assertEquals("/chat/completions?stream=false", server.takeRequest().path)

        // A 503 is retried once, and the second response becomes the answer.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(completion("重试后"))
        assertEquals("重试后", call(chat = false).first.getOrThrow())

        // The 429 must fail without a retry, since no second response is queued. Its status
        // reaches the caller inside ModelServiceException.
        server.enqueue(MockResponse().setResponseCode(429))
        assertEquals(429, (call(chat = false).first.exceptionOrNull() as ModelServiceException).status)
        // summaryFailureStatus turns that status into the user-facing message, which also says the
        // original transcript was kept.
        assertEquals("模型服务限流或额度不足，请稍后重试或检查额度；原始转写已保留", summaryFailureStatus(ModelServiceException(429)))
    }

    @Test
    fun aCancelledRequestNeverCallsBack() {
        // The body is delayed one second, so the cancel on the chained call lands before any
        // response. The two-second wait then checks that no callback fires at all.
        server.enqueue(completion("迟到").setBodyDelay(1, TimeUnit.SECONDS))
        val called = CountDownLatch(1)
        LiveModelHttp.execute(OkHttpClient(), { Request.Builder().url(server.url("/x")).build() }, false) { called.countDown() }.cancel()
        assertFalse(called.await(2, TimeUnit.SECONDS))
    }
}
