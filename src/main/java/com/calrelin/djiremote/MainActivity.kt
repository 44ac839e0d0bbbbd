/*
 * Hosts the app's single activity, which sets up DjiRepository and then draws one of four Compose
 * screens chosen by a remembered string state. The devices list leads to a device's settings or to
 * the about screen, and device settings lead to a BLE scanner whose pick is written back into the
 * repository. The system back button walks this chain backward. The selected device stays across
 * screen switches because it is held in the same composable scope.
 */
package com.calrelin.djiremote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.calrelin.djiremote.dji.DjiRepository
import com.calrelin.djiremote.dji.SettingsDjiDevice
import com.calrelin.djiremote.ui.AboutScreen
import com.calrelin.djiremote.ui.dji.DjiBleScannerScreen
import com.calrelin.djiremote.ui.dji.DjiDeviceSettingsScreen
import com.calrelin.djiremote.ui.dji.DjiDevicesSettingsScreen
import com.calrelin.djiremote.ui.theme.DJIRemoteTheme

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Called before setContent, so the repository is set up before any screen composes.
    DjiRepository.initialize(this)
    enableEdgeToEdge()
    setContent {
      DJIRemoteTheme {
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
          var screen by remember { mutableStateOf("devices") } // devices | device | about | device-scanner
          var selectedDevice by remember { mutableStateOf<SettingsDjiDevice?>(null) }

          // Disabled on the devices list, so back there falls through to the activity's default
          // handling, which finishes it.
          BackHandler(enabled = screen != "devices") {
            screen = when (screen) {
              "device-scanner" -> "device"
              "device" -> "devices"
              else -> "devices"
            }
          }

          Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            when (screen) {
              "devices" -> {
                DjiDevicesSettingsScreen(
                  onOpenDevice = { dev -> selectedDevice = dev; screen = "device" },
                  onOpenAbout = { screen = "about" },
                )
              }
              "device" -> {
                val dev = selectedDevice
                // If no device is selected, this branch draws nothing and leaves an empty box.
                if (dev != null) {
                  DjiDeviceSettingsScreen(
                    device = dev,
                    onBack = { screen = "devices" },
                    onScan = { screen = "device-scanner" },
                  )
                }
              }
              "device-scanner" -> {
                DjiBleScannerScreen(
                  onDeviceSelected = { mac, name, model ->
                    val dev = selectedDevice
                    if (dev != null) {
                      // Looks up the latest stored copy by id so that edits saved after selection
                      // are kept, falling back to the selected snapshot if the id is absent. Only
                      // the three BLE fields are overwritten.
                      val current = DjiRepository.devices.value.firstOrNull { it.id == dev.id } ?: dev
                      DjiRepository.updateDevice(
                        current.copy(
                          bleMac = mac,
                          bleName = name,
                          modelHint = model,
                        )
                      )
                    }
                    screen = "device"
                  },
                  onBack = { screen = "device" },
                )
              }
              "about" -> AboutScreen(onBack = { screen = "devices" })
            }
          }
        }
      }
    }
  }
}
