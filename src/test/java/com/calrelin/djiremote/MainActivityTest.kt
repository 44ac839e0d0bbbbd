/*
 * Drives MainActivity through Compose UI tests under Robolectric, with Host standing in for the
 * phone. Each click pumps Host so started services run and network callbacks fire, then waits for
 * Compose to settle, while back presses only wait. The tests cover adding a camera, pairing it
 * through the scanner, the list surviving activity recreation, and the Bluetooth-off message.
 */
package com.calrelin.djiremote

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calrelin.djiremote.dji.DjiRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val host = Host()

    /**
     * performScrollTo comes first so items below the visible area can still be clicked.
     */
    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        host.pump()
        compose.waitForIdle()
    }

    private fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun navigationPairsACameraThroughTheScanner() {
        click("Add camera")
        click("Camera 1")
        compose.onNodeWithText("None paired").assertIsDisplayed()
        // Seen twice (two scan results), listed once.
        repeat(2) { host.bleCamera("OsmoAction5-A1B2", "12:34:56:78:9A:BC") }
        click("Scan")
        compose.onAllNodesWithText("OsmoAction5-A1B2").assertCountEquals(1)
        // Leaving and re-entering the scanner checks that a fresh scan lists the device again and
        // that a pick returns to the settings screen.
        back()
        click("Scan")
        // The tap passes the model hint "OsmoAction5", the name before its last '-'.
        click("OsmoAction5-A1B2")
        compose.onNodeWithText("OsmoAction5-A1B2 (12:34:56:78:9A:BC)").assertIsDisplayed()
        compose.onNodeWithText("Model: OsmoAction5").assertIsDisplayed()
        back()
        click("About")
        compose.onNodeWithText("About IRL Bridge").assertIsDisplayed()
        back()
        compose.onNodeWithText("Paired: OsmoAction5-A1B2").assertExists()

        // A new activity reads the cameras back from storage.
        compose.activityRule.scenario.recreate()
        // Reads the stored list directly: exactly one camera, carrying this MAC, survived
        // recreation.
        assertEquals(listOf("12:34:56:78:9A:BC"), DjiRepository.devices.value.map { it.bleMac })
        compose.onNodeWithText("Paired: OsmoAction5-A1B2").assertExists()
    }

    @Test
    fun scannerSaysWhenBluetoothIsOff() {
        click("Add camera")
        click("Camera 1")
        click("Scan")
        // Host.bleCamera is never called here, so the adapter is not enabled and the scanner shows
        // the off message.
        compose.onNodeWithText("Bluetooth is off - turn it on to scan").assertIsDisplayed()
    }
}
