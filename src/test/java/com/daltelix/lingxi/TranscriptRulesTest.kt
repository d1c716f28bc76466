/*
 * Unit-tests the transcript text rules: cleaning final and partial text, merging XfyunResultSlice
 * updates by appending or replacing a range, and parsing a result slice from JSON.
 */
package com.daltelix.lingxi

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TranscriptRulesTest {
    @Test
    fun finalTextDropsFillersRepeatsAndDiscourseWordsPartialKeepsDiscourseWords() {
        // Fillers, the repeated 我 and the doubled punctuation are removed. The next case also
        // replaces misrecognized words.
        assertEquals("我就是。", TranscriptCleaner.cleanFinal("嗯嗯，我我就是。。"))
        assertEquals("我们讨论讯飞语音转写。", TranscriptCleaner.cleanFinal("然后，我们讨论迅飞语音转化。"))
        assertEquals("然后我们讨论", TranscriptCleaner.cleanPartial("  然后我们讨论 "))
        // The recorder scene only trims, keeping fillers and discourse words.
        assertEquals("嗯 然后", RecordingScene.RECORDER.finalText(" 嗯 然后 "))
    }

    @Test
    fun accumulatorAppendsAndReplacesByRange() {
        val results = XfyunResultAccumulator()
        assertEquals("今天", results.apply(XfyunResultSlice(1, "apd", null, null, "今天")))
        assertEquals("今天天气", results.apply(XfyunResultSlice(2, "apd", null, null, "天气")))
        // The rpl slice replaces the earlier 天气 with 天气很好 instead of appending it.
        assertEquals("今天天气很好", results.apply(XfyunResultSlice(3, "rpl", 3, 2, "天气很好")))
        results.clear()
        // Slices with no serial number and no mode are appended in arrival order.
        results.apply(XfyunResultSlice(null, null, null, null, "甲"))
        assertEquals("甲乙", results.apply(XfyunResultSlice(null, null, null, null, "乙")))
    }

    @Test
    fun sliceParserTakesTheFirstCandidateOfEachWord() {
        val slice = XfyunResultSliceParser.parse(
            JSONObject("""{"pgs":"rpl","rg":[1,3],"ws":[{"cw":[{"w":"会"},{"w":"回"}]},{"cw":[{"w":"议"}]},{"bg":1}]}"""),
        )
        // Only the first candidate of each word is used, 会 over 回, and the entry without cw adds
        // nothing.
        assertEquals(XfyunResultSlice(null, "rpl", 1, 3, "会议"), slice)
        // An rg with only one element gives no replace start.
        assertNull(XfyunResultSliceParser.parse(JSONObject("""{"sn":2,"rg":[1]}""")).replaceStart)
    }
}
