/*
 * Checks that setRunning(false) resets stats, links and encoder text to their empty defaults, and
 * that the log keeps only its newest 300 lines, dropping the oldest first.
 */
package com.calrelin.djiremote.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeStateTest {
    @Test
    fun stoppingClearsStatusAndLogKeepsNewest300() {
        BridgeState.setRunning(true)
        BridgeState.setStats(BridgeState.Stats(100, 200, true, true))
        BridgeState.setLinks(listOf(BridgeState.LinkInfo("wifi", true, 200, 33)))
        BridgeState.setEncoder("H.265 3000 kbps")
        BridgeState.setRunning(false)
        assertEquals(BridgeState.Stats(), BridgeState.stats.value)
        assertTrue(BridgeState.links.value.isEmpty())
        assertEquals("", BridgeState.encoder.value)

        repeat(310) { BridgeState.log("line $it") }
        val log = BridgeState.log.value
        assertEquals(300, log.size)
        // After 310 lines, 0 to 9 are gone; each entry ends with its text after a prefix.
        assertTrue(log.first().endsWith(" line 10"))
        assertTrue(log.last().endsWith(" line 309"))
    }
}
