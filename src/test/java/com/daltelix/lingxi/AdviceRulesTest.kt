/*
 * Tests the live advice rules: when ConversationTriggerEngine fires on final and stable partial
 * text, which replies AutoAdviceQuality accepts, how AdviceProtocol.parseAdvice reads model
 * output, and how LiveAdviceScheduler queues, expires and holds requests.
 */
package com.daltelix.lingxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.InterruptedIOException

class AdviceRulesTest {
    private val question = "发布延期会不会影响客户约定的交付时间？"

    @Test
    fun triggersNeedSubstanceAndRespectCooldownAndRepeats() {
        val engine = ConversationTriggerEngine("会议")
        // A short question with no substance never triggers.
        assertNull(engine.onFinal("为什么这样？", 0))
        assertEquals("现场出现明确问题", engine.onFinal(question, 1_000)?.reason)
        // Nine seconds after the last trigger a disagreement is still held back, and the repeated
        // question at 20 s is dropped. At 40 s the disagreement fires.
        assertNull(engine.onFinal("我们不同意这个方案，存在风险需要决定", 10_000))
        assertNull(engine.onFinal(question, 20_000))
        assertEquals("现场出现实质分歧或风险", engine.onFinal("我们不同意这个方案，存在风险需要决定", 40_000)?.reason)
        assertNull(engine.onFinal("今天的天气非常不错大家心情都很好", 80_000))
        assertEquals("涉及明确承诺边界", ConversationTriggerEngine("商务").onFinal("对方要求我们必须承诺今年完成全部交付", 0)?.reason)
    }

    @Test
    fun aStablePartialTriggersOnlyAsAnUnchangedQuestion() {
        val engine = ConversationTriggerEngine("会议")
        engine.updatePartial(question, 0)
        assertNull(engine.onStablePartial(question, 1_000))
        // The partial fires only once STABLE_DEBOUNCE_MS has passed since updatePartial at 0 with
        // unchanged text, and the result is marked isPartial.
        assertTrue(engine.onStablePartial(question, ConversationTriggerEngine.STABLE_DEBOUNCE_MS)!!.isPartial)
        engine.updatePartial("我们今天确认一下发布的整体安排和进度", 40_000)
        // A statement with no question never fires as a partial.
        assertNull(engine.onStablePartial("我们今天确认一下发布的整体安排和进度", 45_000))
    }

    @Test
    fun qualityRejectsDeclinedLongAndRepeatedAdvice() {
        val advice = AdviceResponse("先确认交付范围，再说明延期原因。", "确认范围")
        assertTrue(AutoAdviceQuality.accepts(advice, emptyList()))
        assertFalse(AutoAdviceQuality.accepts(advice.copy(shouldSuggest = false), emptyList()))
        assertFalse(AutoAdviceQuality.accepts(advice.copy(advice = "建".repeat(181)), emptyList()))
        // Text that differs only in its final punctuation still counts as a repeat.
        assertFalse(AutoAdviceQuality.accepts(advice, listOf("先确认交付范围，再说明延期原因！")))
        assertTrue(AutoAdviceQuality.accepts(advice, listOf("建议提前准备演示环境。")))
    }

    @Test
    fun adviceRepliesAreParsedFromJsonFencesOrPlainText() {
        // The code fence is stripped. Talking points are trimmed, the number and the empty string
        // are dropped, and the list is cut to three. With no watch field, watch takes the advice
        // text.
        val parsed = AdviceProtocol.parseAdvice(
            "```json\n{\"advice\":\"先确认范围\",\"risk_level\":\"HIGH\",\"talking_points\":[\" 一 \",1,\"\",\"二\",\"三\",\"四\"]}\n```", "现场出现明确问题",
        )
        assertEquals(AdviceRiskLevel.HIGH, parsed.riskLevel)
        assertEquals(listOf("一", "二", "三"), parsed.talkingPoints)
        assertEquals("先确认范围", parsed.watch)
        assertFalse(AdviceProtocol.parseAdvice("""{"should_suggest":false}""").shouldSuggest)
        assertEquals("直接回答即可", AdviceProtocol.parseAdvice("直接回答即可").advice)
        // A truncated object, or an advice field that is blank, throws instead of being read as
        // plain text.
        assertThrows(IllegalArgumentException::class.java) { AdviceProtocol.parseAdvice("""{"advice":"先确认""") }
        assertThrows(IllegalArgumentException::class.java) { AdviceProtocol.parseAdvice("""{"advice":"  "}""") }
    }

    /**
     * Records each started request with its callback instead of sending it. It reads now as the
     * clock and holds posted tasks until a test runs them.
     */
    private class Scheduler {
        var now = 0L
        val posted = mutableListOf<() -> Unit>()
        val started = mutableListOf<Pair<AdviceRequest, (Result<AdviceResponse>) -> Unit>>()
        val completed = mutableListOf<Pair<AdviceRequest, Result<AdviceResponse>>>()
        val scheduler = LiveAdviceScheduler({ now }, { posted += it }, { request, callback ->
            started += request to callback
            LiveRequest.NONE
        }, {}, { request, result, _ -> completed += request to result })

        /**
         * The result arrives through a posted task, so answering means invoking the callback and
         * then running the oldest posted task.
         */
        fun answer(index: Int) {
            started[index].second(Result.success(AdviceResponse("建议", "提示")))
            posted.removeAt(0)()
        }
    }

    private fun request(text: String) = AdviceRequest("会议", text, "现场出现明确问题", false)

    @Test
    fun schedulerRunsOneRequestAtATimeAndDropsExpiredOrOffTopicResults() {
        val run = Scheduler()
        run.scheduler.offer(request("交付时间会不会受到延期影响"))
        run.scheduler.offer(request("交付时间会不会受到延期影响吗"))
        assertEquals(1, run.started.size)
        run.answer(0)
        assertEquals(1, run.completed.size)
        assertEquals(2, run.started.size)

        // Answering at 30 000 ms makes the result expired, and it is reported as
        // InterruptedIOException.
        run.now = 30_000
        run.answer(1)
        assertTrue(run.completed[1].second.exceptionOrNull() is InterruptedIOException)

        // While a manual request is active, offers are held; endManual starts the held one.
        run.scheduler.beginManual()
        run.scheduler.offer(request("预算能不能再增加一些"))
        assertEquals(2, run.started.size)
        run.scheduler.endManual()
        assertEquals(3, run.started.size)
    }
}
