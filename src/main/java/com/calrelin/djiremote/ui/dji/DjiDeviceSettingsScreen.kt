/*
 * Edits one saved camera. It collects DjiRepository.devices and finds the entry by id, falling
 * back to the passed device if it is absent, so the screen shows stored values. Each keystroke
 * calls updateDevice with a copy of current, which saves and republishes the list, and the new
 * value flows back into the fields. Scan only calls onScan, and a pairing saved elsewhere appears
 * here once the list changes.
 */
package com.calrelin.djiremote.ui.dji

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrelin.djiremote.dji.DjiRepository
import com.calrelin.djiremote.dji.SettingsDjiDevice

/**
 * One camera as DjiRepository holds it now (looked up by id, so a scanner pick shows on return):
 * its name and RTMP URL, saved as they are typed, and the paired BLE camera.
 */
@Composable
fun DjiDeviceSettingsScreen(device: SettingsDjiDevice, onBack: () -> Unit, onScan: () -> Unit) {
    val devices by DjiRepository.devices.collectAsState()
    // With the fallback, edits to a device no longer in the list change nothing stored, since
    // updateDevice matches by id.
    val current = devices.firstOrNull { it.id == device.id } ?: device
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Back") }
            Text(current.name, style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(
            value = current.name,
            onValueChange = { DjiRepository.updateDevice(current.copy(name = it)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Name") },
        )
        OutlinedTextField(
            value = current.rtmpUrl,
            onValueChange = { DjiRepository.updateDevice(current.copy(rtmpUrl = it.trim())) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("RTMP URL") },
        )
        Text("Paired camera", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        // Paired state is judged by bleMac alone.
        if (current.bleMac == null) {
            Text("None paired", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("${current.bleName} (${current.bleMac})", style = MaterialTheme.typography.bodyMedium)
            // A null modelHint shows as "unknown".
            Text("Model: ${current.modelHint ?: "unknown"}", style = MaterialTheme.typography.bodySmall)
        }
        Button(onClick = onScan, modifier = Modifier.padding(top = 8.dp)) { Text("Scan") }
    }
}
