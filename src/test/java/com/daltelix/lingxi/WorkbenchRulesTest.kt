/*
 * Unit-tests the workbench rules under Robolectric: which origins and pairing codes are accepted,
 * and how RemoteTranscriptStore numbers and times stored lines.
 */
package com.daltelix.lingxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkbenchRulesTest {
    @Test
    fun onlyPlainHttpsOriginsAndWellFormedCodesArePaired() {
        // Spaces and the trailing slash are dropped and the port is kept. A plain http origin, a
        // path, user info and a query are each rejected.
        assertEquals("https://desk.example:8443", WorkbenchProtocol.origin(" https://desk.example:8443/ "))
        listOf("http://desk.example", "https://desk.example/api", "https://u@desk.example", "https://desk.example/?a=1").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { WorkbenchProtocol.origin(it) }
        }
        // A code mixing upper- and lowercase hex is refused.
        assertThrows(IllegalArgumentException::class.java) { WorkbenchProtocol.pair("https://desk.example", "0123456789ABCDEF0123456789abcdef") }
    }

    @Test
    fun storedLinesContinueTheirSequenceAndTimes() {
        val store = RemoteTranscriptStore(RuntimeEnvironment.getApplication(), "lines-test.db")
        val session = store.begin("会议", at = 1)
        store.append(session, "第一句", 5_000)
        store.append(session, " ", 6_000)
        store.append(session, "第二句", 4_000)
        store.append(session, "第三句", 9_000)
        // The blank line is not stored. 第二句's time of 4,000 is earlier than the last line's, so it
        // is raised to 5,000. The batch after sequence 0 must hold sequences 1 and 2, with every
        // time at 5,000.
        val after = store.batch(session, 0)
        assertEquals(listOf(1, 2), (0 until after.length()).map { after.getJSONObject(it).getInt("seq") })
        assertEquals(listOf(5_000L, 5_000L, 5_000L, 9_000L), listOf(0, 1).flatMap { i -> after.getJSONObject(i).let { listOf(it.getLong("startMs"), it.getLong("endMs")) } })
        store.state(session, "paused")
        // latest reports the state that was set last for the session.
        assertEquals("paused", store.latest()!!.getString("state"))
    }
}
