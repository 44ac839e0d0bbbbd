/*
 * Checks BridgeSettings persistence in Robolectric's application context. The tests cover defaults
 * on first load, trimming of host and stream ID on save, a port kept apart for each value of the
 * last field, clamping of latency and encode settings, and validate, which returns the message for
 * the first bad field or null when all are valid.
 */
package com.calrelin.djiremote.bridge

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeSettingsTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun eachModeKeepsItsOwnPort() {
        // Defaults: empty host and stream ID, port 5000, flag true.
        assertEquals(BridgeSettings.Values("", 5000, "", true), BridgeSettings.load(ctx))
        // Host and stream ID are saved padded and come back trimmed; the later save with the flag
        // false is the one load returns.
        BridgeSettings.save(ctx, BridgeSettings.Values(" box.example ", 5100, " live_1 ", true))
        BridgeSettings.save(ctx, BridgeSettings.Values("box.example", 4100, "live_1", false))
        assertEquals(BridgeSettings.Values("box.example", 4100, "live_1", false), BridgeSettings.load(ctx))
        // The port saved under true is still 5100 even though load now reports 4100.
        assertEquals(5100, BridgeSettings.portFor(ctx, true))
        BridgeSettings.save(ctx, BridgeSettings.Values("box.example", 5100, "live_1", true))
        assertEquals(5100, BridgeSettings.load(ctx).port)
        assertEquals(4100, BridgeSettings.portFor(ctx, false))
    }

    @Test
    fun latencyAndEncodeAreClamped() {
        BridgeSettings.saveLatency(ctx, 50)
        assertEquals(120, BridgeSettings.latencyMs(ctx))
        BridgeSettings.saveLatency(ctx, 9000)
        assertEquals(5000, BridgeSettings.latencyMs(ctx))
        BridgeSettings.saveEncode(ctx, BridgeSettings.Encode(true, false, 30000, 0))
        // 30000 is clamped down to 20000 and 0 up to 1; in the next pair 100 rises to 500 and 5
        // falls to 2.
        assertEquals(BridgeSettings.Encode(true, false, 20000, 1), BridgeSettings.loadEncode(ctx))
        BridgeSettings.saveEncode(ctx, BridgeSettings.Encode(true, true, 100, 5))
        assertEquals(BridgeSettings.Encode(true, true, 500, 2), BridgeSettings.loadEncode(ctx))
    }

    @Test
    fun validateNamesTheFirstBadField() {
        val ok = BridgeSettings.Values("192.168.1.20", 5000, "live_1")
        assertNull(BridgeSettings.validate(ok))
        assertEquals("Relay server: enter the box IP from your dashboard", BridgeSettings.validate(ok.copy(host = "a b")))
        assertEquals("Port must be 1-65535", BridgeSettings.validate(ok.copy(port = 70000)))
        assertEquals("Stream ID: letters, digits, - and _ only", BridgeSettings.validate(ok.copy(streamId = "a\"b;c")))
    }
}
