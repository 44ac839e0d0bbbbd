/*
 * Shows nearby named BLE devices live and returns the one tapped. Permission is checked once,
 * requested on first composition if missing, and updated from the request result. The scan runs
 * inside a DisposableEffect keyed on permission and adapter state, so it starts only when both
 * hold and stops when the screen leaves or either key changes. Results go into a snapshot map
 * keyed by address, and the column redraws from it, strongest signal first.
 */
package com.calrelin.djiremote.ui.dji

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * From Android 12 (API 31) scanning also needs the Bluetooth runtime permissions; below that only
 * fine location is requested.
 */
private val PERMISSIONS =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Scans for BLE cameras while shown, listing each named device once with its latest signal. A tap
 * hands on its address, name and a model hint taken from the advertised name.
 */
@SuppressLint("MissingPermission")
@Composable
fun DjiBleScannerScreen(onDeviceSelected: (String, String, String?) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps this first check, so later changes come only from the request callback.
    var granted by remember {
        mutableStateOf(PERMISSIONS.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED })
    }
    var refused by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        granted = res.values.all { it }
        // refused turns true only after a request returns with any permission denied, so no
        // refusal text shows before the user has answered.
        refused = !granted
    }
    // Keyed on Unit, so the request is launched once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { if (!granted) ask.launch(PERMISSIONS) }
    val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
    // A missing adapter counts as off.
    val on = adapter?.isEnabled == true
    // Address -> (name, rssi); a device seen again only updates its signal.
    val found = remember { mutableStateMapOf<String, Pair<String, Int>>() }

    DisposableEffect(granted, on) {
        // Without permission or with Bluetooth off the scanner is null, so startScan and stopScan
        // are skipped and the effect does nothing.
        val scanner = if (granted && on) adapter?.bluetoothLeScanner else null
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // A device with neither a device name nor an advertised name is dropped, because
                // the elvis return leaves the callback.
                val name = result.device.name ?: result.scanRecord?.deviceName ?: return
                // Writing to the snapshot map triggers recomposition of the list below.
                found[result.device.address] = name to result.rssi
            }
        }
        scanner?.startScan(cb)
        // runCatching swallows any exception from stopScan so disposal always completes.
        onDispose { runCatching { scanner?.stopScan(cb) } }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Back") }
            Text("Scan for camera", style = MaterialTheme.typography.titleLarge)
        }
        when {
            // Checked in order, so off wins over refused, and while a request is pending and not
            // yet refused no status line shows.
            !on -> Text("Bluetooth is off - turn it on to scan", color = MaterialTheme.colorScheme.error)
            refused -> Text("Bluetooth permission refused - allow it in Settings to scan", color = MaterialTheme.colorScheme.error)
            granted -> Text("Scanning…", style = MaterialTheme.typography.bodySmall)
        }
        // Sorted by rssi descending, so -50 dBm lists above -70 dBm. The model hint is the name
        // before its last '-': "OsmoAction5-A1B2" gives "OsmoAction5". A name with no '-' is
        // passed whole, and the hint is null only when that part is blank.
        found.entries.sortedByDescending { it.value.second }.forEach { (mac, v) ->
            Column(
                Modifier.fillMaxWidth()
                    .clickable { onDeviceSelected(mac, v.first, v.first.substringBeforeLast('-').trim().ifEmpty { null }) }
                    .padding(vertical = 8.dp),
            ) {
                Text(v.first, style = MaterialTheme.typography.bodyLarge)
                Text("$mac · ${v.second} dBm", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
