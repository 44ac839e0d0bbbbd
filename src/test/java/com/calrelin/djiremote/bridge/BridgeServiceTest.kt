/*
 * End-to-end UI tests of the bridge under Robolectric: the form in MainActivity is filled in and
 * started, and Host.pump moves the app along while the service talks to a StandIn relay and a
 * CameraStream publishing into the local RTSP port. Assertions read BridgeState's values for
 * running state, stats, links, encoder text and log lines, and check what BridgeSettings saved.
 * tearDown ends the camera, stops everything through the host and waits until running clears
 * before it stops the relay, so no bridge is left running into the next test.
 */
package com.calrelin.djiremote.bridge

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.calrelin.djiremote.Host
import com.calrelin.djiremote.MainActivity
import com.calrelin.djiremote.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeServiceTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val host = Host()
    private val port = StandIn.freePort()
    /**
     * Null in tests that never start a relay or a camera, which tearDown allows for.
     */
    private var relay: StandIn? = null
    private var camera: CameraStream? = null

    @After
    fun tearDown() {
        camera?.end()
        host.stopAll()
        StandIn.eventually { !BridgeState.running.value }
        relay?.stop()
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Pumps the host before every check so the service keeps working while the test waits, and
     * gives up after 30 seconds.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(30_000) {
        host.pump()
        check()
    }

    /**
     * portLabel exists because in plain mode the port field is labelled Port instead of SRTLA
     * port.
     */
    private fun start(relayHost: String = "127.0.0.1", portLabel: String = "SRTLA port") {
        type("Relay host", relayHost)
        type(portLabel, "$port")
        type("Stream ID (streamid=)", "live_test")
        click("Start stream")
        host.pump()
    }

    @Test
    fun startRunsTheBridgeOverThreeNetworksAndStopClearsIt() {
        relay = StandIn("stubs/SrtlaReceiver.java", "$port")
        start()
        // Starting saves the form; in the default mode the saved flag is true.
        assertEquals(BridgeSettings.Values("127.0.0.1", port, "live_test", true), BridgeSettings.load(host.app))
        // The camera is made only after start, once the media server on LOCAL_RTSP_PORT accepts
        // it.
        camera = CameraStream.whenServerIsUp(BridgeSettings.LOCAL_RTSP_PORT)
        waitFor {
            val s = BridgeState.stats.value
            val links = BridgeState.links.value
            // Three links, at least one up and carrying traffic, camera input seen and output
            // going to the relay.
            links.size == 3 && links.any { it.up && it.kbps > 0 } && s.cameraOnline && s.inKbps > 0 && s.boxConnected && s.outKbps > 0
        }
        relay!!.await("group [/127.0.0.1")
        compose.onNodeWithText("Camera: ", substring = true).assertIsDisplayed()
        click("Stop stream")
        waitFor { !BridgeState.running.value && BridgeState.links.value.isEmpty() }
        compose.onNodeWithText("Start stream").assertIsDisplayed()
        assert(BridgeState.log.value.any { it.endsWith("bridge: stopped") })
    }

    @Test
    fun plainModeWithReEncodeShowsEncoderBitrate() {
        relay = StandIn("stubs/SrtlaReceiver.java", "$port", "--plain")
        // Choose the one-link option, switch on the form's toggle and pick H.264, so the encoder
        // path runs in plain mode.
        click("5/5 (1 link)")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("H.264")
        start(portLabel = "Port")
        camera = CameraStream.whenServerIsUp(BridgeSettings.LOCAL_RTSP_PORT)
        // Waits for an encoder rate in kbps, exactly one link, output traffic and the encoder's
        // log line about sending to the relay.
        waitFor {
            BridgeState.encoder.value.contains(" kbps") && BridgeState.links.value.size == 1 && BridgeState.stats.value.outKbps > 0 &&
                BridgeState.log.value.any { it.endsWith("encoder: sending re-encoded stream to the relay") }
        }
        compose.onNodeWithText("Encoder: ", substring = true).assertIsDisplayed()
        assert(BridgeState.log.value.any { it.contains("encoder: H.264 1920x1080") })
    }

    @Test
    fun startChecksInOrderAndNothingIsSavedOrStarted() {
        // Each Start click shows only the first failing check, host, then latency, then max kbps;
        // each field is fixed in turn to reach the next.
        type("Relay host", "bad host")
        type("Stream ID (streamid=)", "live_test")
        click("Start stream")
        compose.onNodeWithText("Relay server: enter the box IP from your dashboard").assertIsDisplayed()
        type("Relay host", "127.0.0.1")
        type("SRT latency ms", "50")
        click("Start stream")
        compose.onNodeWithText("SRT latency: 120-5000 ms").assertIsDisplayed()
        type("SRT latency ms", "1500")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        type("Max kbps", "30000")
        click("Start stream")
        compose.onNodeWithText("Max kbps: 500-20000").assertIsDisplayed()
        // After three refused starts the saved host is still empty and no service was started.
        assertEquals("", BridgeSettings.load(host.app).host)
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun relayHostThatDoesNotResolveStopsTheBridge() {
        // A host under the .invalid domain never resolves, so the bridge has to stop itself and
        // log why.
        start("relay.invalid")
        waitFor { !BridgeState.running.value && BridgeState.log.value.any { it.contains("cannot resolve relay host relay.invalid") } }
    }
}
