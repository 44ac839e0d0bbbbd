/*
 * Lists the saved cameras from DjiRepository.devices under the app name and the bridge card, and
 * recomposes whenever that flow publishes a new list. Tapping a card hands its device to
 * onOpenDevice, and About calls onOpenAbout. Add camera writes straight to the repository, and the
 * new camera appears through the same flow rather than through a callback.
 */
package com.calrelin.djiremote.ui.dji

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calrelin.djiremote.R
import com.calrelin.djiremote.dji.DjiRepository
import com.calrelin.djiremote.dji.SettingsDjiDevice
import com.calrelin.djiremote.ui.BridgeCard

/** The app's first screen: the relay bridge card, then the saved cameras. */
@Composable
fun DjiDevicesSettingsScreen(onOpenDevice: (SettingsDjiDevice) -> Unit, onOpenAbout: () -> Unit) {
    val devices by DjiRepository.devices.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the title take the remaining width, which pushes About to the right
            // edge.
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onOpenAbout) { Text("About") }
        }
        BridgeCard()
        Text("Cameras", style = MaterialTheme.typography.titleMedium)
        // Cards follow the repository's list order, so cameras appear in the order they were
        // added.
        devices.forEach { d ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onOpenDevice(d) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(d.name, style = MaterialTheme.typography.bodyLarge)
                    // The pairing line goes by bleName, so a camera with a MAC but no name reads
                    // "No camera paired".
                    Text(
                        d.bleName?.let { "Paired: $it" } ?: "No camera paired",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // The returned device is ignored, and the new card comes from the flow.
        Button(onClick = { DjiRepository.addDevice() }, modifier = Modifier.padding(top = 8.dp)) { Text("Add camera") }
    }
}
