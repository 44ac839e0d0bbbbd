/*
 * Renders the relay bridge's settings form and live status as one Compose card. Saved settings are
 * read once into remembered local state, edited in the fields, and written back only when Start
 * passes validation, after which BridgeService.start is called. Running state, throughput, link,
 * encoder and log data come from BridgeState flows, so the card recomposes as the service reports.
 * While running is true every input is disabled, so the form keeps showing the values the stream
 * was started with.
 */
package com.calrelin.djiremote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelin.djiremote.bridge.BridgeService
import com.calrelin.djiremote.bridge.BridgeSettings
import com.calrelin.djiremote.bridge.BridgeState
import com.calrelin.djiremote.bridge.HwEncoder

/** Everything for the relay bridge in one card: relay target, encode options, start/stop
 *  and status the user can act on (camera URL, per-link bars, encoder line, log). */
@Composable
fun BridgeCard() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Loaded once per composition lifetime; later edits live only in the vars below until Start
    // writes them back, so leaving the screen without starting discards them.
    val values = remember { BridgeSettings.load(context) }
    var host by remember { mutableStateOf(values.host) }
    // Port is kept as text so the field can be empty or partially typed; it is turned back into an
    // Int only on Start.
    var port by remember { mutableStateOf(values.port.toString()) }
    var streamId by remember { mutableStateOf(values.streamId) }
    var srtla by remember { mutableStateOf(values.srtla) }

    val links by BridgeState.links.collectAsState()
    // Encode options load separately from the relay target and are saved separately too, in the
    // Start handler.
    val encode = remember { BridgeSettings.loadEncode(context) }
    var encOn by remember { mutableStateOf(encode.enabled) }
    var encHevc by remember { mutableStateOf(encode.hevc) }
    var encMax by remember { mutableStateOf(encode.maxKbps.toString()) }
    // Keyframe interval in seconds; only 1 and 2 have chips, so a stored value other than those
    // shows with neither chip selected.
    var encGop by remember { mutableStateOf(encode.keyframeS) }
    var latency by remember { mutableStateOf(BridgeSettings.latencyMs(context).toString()) }
    val encStatus by BridgeState.encoder.collectAsState()
    // Any exception from the hardware probe counts as no HEVC. The result only changes the H.265
    // chip label; the chip stays selectable either way.
    val hevcHw = remember {
        try { HwEncoder.hevcAvailable() } catch (_: Exception) { false }
    }

    // Holds the first failing check from the last Start press; it is overwritten on every press,
    // so a passing press clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var showLog by remember { mutableStateOf(false) }
    val running by BridgeState.running.collectAsState()
    val stats by BridgeState.stats.collectAsState()
    val log by BridgeState.log.collectAsState()
    // Captured once; the list only changes when Refresh addresses is pressed, not when the phone's
    // networks change.
    var addrs by remember { mutableStateOf(BridgeSettings.localAddresses()) }

    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Relay bridge", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Camera streams RTMP to this phone; the phone sends it to your irestream relay as SRT.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The click only acts when switching modes, so tapping the already-selected chip
                // keeps a port the user typed. Switching replaces the port with
                // BridgeSettings.portFor for the new mode.
                FilterChip(
                    selected = srtla,
                    onClick = {
                        if (!srtla) {
                            srtla = true
                            port = BridgeSettings.portFor(context, true).toString()
                        }
                    },
                    label = { Text("Modems (SRTLA)") },
                    enabled = !running,
                )
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    selected = !srtla,
                    onClick = {
                        if (srtla) {
                            srtla = false
                            port = BridgeSettings.portFor(context, false).toString()
                        }
                    },
                    label = { Text("5/5 (1 link)") },
                    enabled = !running,
                )
            }
            // Describes the currently selected mode from local state, not the saved one.
            Text(
                text = if (srtla)
                    "Uses every network the phone has (cellular, Wi-Fi, USB) - box port 5000."
                else
                    "One connection over the phone's default network - box port 4001.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !running,
                singleLine = true,
                label = { Text("Relay host") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Row(verticalAlignment = Alignment.Top) {
                // Non-digits are dropped and the text is cut to five characters: typing "80a80"
                // gives "8080" and pasting "123456" gives "12345". No range check happens here;
                // the number is checked only through validate on Start.
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it.filter(Char::isDigit).take(5) },
                    modifier = Modifier.width(110.dp),
                    enabled = !running,
                    singleLine = true,
                    label = { Text(if (srtla) "SRTLA port" else "Port") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(
                    value = streamId,
                    onValueChange = { streamId = it },
                    modifier = Modifier.weight(1f),
                    enabled = !running,
                    singleLine = true,
                    label = { Text("Stream ID (streamid=)") },
                )
            }

            // SRT latency: more = fewer glitches on weak links, more delay.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Capped at four digits, so at most 9999; the 120–5000 range is enforced only on
                // Start.
                OutlinedTextField(
                    value = latency,
                    onValueChange = { latency = it.filter(Char::isDigit).take(4) },
                    modifier = Modifier.width(150.dp),
                    enabled = !running,
                    singleLine = true,
                    label = { Text("SRT latency ms") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Time to re-send lost packets. Higher = fewer glitches on weak signal, more delay. 1500 is a good start.",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Adaptive re-encode (switch + target + codec). All the extras hide when off.
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Turning this off hides the keyframe, codec and max-bitrate controls below, but
                // their values stay in state and are still saved.
                Switch(checked = encOn, onCheckedChange = { encOn = it }, enabled = !running)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Re-encode on phone", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = if (encOn)
                            "Adaptive bitrate: drops when the connection struggles, climbs back when it's clean. Uses more battery and heat."
                        else
                            "Off: the camera's stream is sent as-is (fixed bitrate).",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (encOn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Keyframe every", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                    // Sets encGop to exactly 1 or 2.
                    FilterChip(selected = encGop == 1, onClick = { encGop = 1 }, label = { Text("1 s") }, enabled = !running)
                    Spacer(Modifier.width(8.dp))
                    FilterChip(selected = encGop == 2, onClick = { encGop = 2 }, label = { Text("2 s") }, enabled = !running)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(
                        selected = encHevc,
                        onClick = { encHevc = true },
                        label = { Text(if (hevcHw) "H.265 (HW, default)" else "H.265 (not supported)") },
                        enabled = !running,
                    )
                    Spacer(Modifier.width(8.dp))
                    FilterChip(
                        selected = !encHevc,
                        onClick = { encHevc = false },
                        label = { Text("H.264") },
                        enabled = !running,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Digits only, five characters at most; checked against 500–20000 on Start,
                    // and only when re-encode is on.
                    OutlinedTextField(
                        value = encMax,
                        onValueChange = { encMax = it.filter(Char::isDigit).take(5) },
                        modifier = Modifier.width(110.dp),
                        enabled = !running,
                        singleLine = true,
                        label = { Text("Max kbps") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            }
            if (error != null) {
                // The !! is needed because error is a delegated var, so the null check above
                // doesn't smart-cast it.
                Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // Start/stop with live two-line status next to it.
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!running) {
                    // Checks run in a fixed order and only the first failure is shown: validate
                    // first, then latency, then max bitrate. An empty port or latency becomes 0
                    // and fails its check instead of throwing. Nothing is saved unless all checks
                    // pass.
                    Button(onClick = {
                        val values = BridgeSettings.Values(host.trim(), port.toIntOrNull() ?: 0, streamId.trim(), srtla)
                        error = BridgeSettings.validate(values)
                        val maxBitrate = encMax.toIntOrNull() ?: 0
                        val lat = latency.toIntOrNull() ?: 0
                        if (error == null && lat !in 120..5000) {
                            error = "SRT latency: 120-5000 ms"
                        } else if (error == null && encOn && maxBitrate !in BridgeSettings.MIN_KBPS..20000) {
                            error = "Max kbps: 500-20000"
                        } else if (error == null) {
                            // All three saves happen before BridgeService.start. That keeps the
                            // stored encode options, latency and relay target matching what the
                            // user just confirmed.
                            BridgeSettings.saveEncode(
                                context,
                                BridgeSettings.Encode(encOn, encHevc, maxBitrate.coerceIn(BridgeSettings.MIN_KBPS, 20000), encGop),
                            )
                            BridgeSettings.saveLatency(context, lat)
                            BridgeSettings.save(context, values)
                            BridgeService.start(context)
                        }
                    }) { Text("Start stream") }
                } else {
                    // Stop only calls the service; the button flips back to Start when
                    // BridgeState.running reports false, not on the click itself.
                    OutlinedButton(onClick = { BridgeService.stop(context) }) { Text("Stop stream") }
                }
                Spacer(Modifier.width(12.dp))
                // Shown only while running, with two lines: camera input rate, or a waiting note
                // when stats report the camera offline; then relay output rate, or "not sending"
                // when the relay isn't connected.
                if (running) Column {
                    Text(
                        if (stats.cameraOnline) "Camera: ${stats.inKbps} kbps in" else "Camera: waiting…",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        if (stats.boxConnected) "Relay: ${stats.outKbps} kbps out" else "Relay: not sending",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Live encoder status, plus per-link bars in SRTLA mode.
            if (running && encStatus.isNotEmpty()) {
                Text("Encoder: $encStatus", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // Uses the local srtla flag; the chips are disabled while running, so it still matches
            // the mode the stream started in.
            if (running && srtla) {
                Spacer(Modifier.height(4.dp))
                // An empty list shows a placeholder, since forEach below would draw nothing.
                if (links.isEmpty()) {
                    Text("Links: looking for networks…", style = MaterialTheme.typography.bodySmall)
                }
                // An up link shows a filled dot, its rate and window, e.g. "● <name>: 1200 kbps ·
                // window 80%". A down link shows a hollow dot and "connecting…" in the muted
                // colour.
                links.forEach { l ->
                    val text = "${if (l.up) "●" else "○"} ${l.name}: " +
                        if (l.up) "${l.kbps} kbps · window ${l.windowPct}%" else "connecting…"
                    Text(
                        text,
                        color = if (l.up) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Camera target: where the camera should send RTMP, one row per interface.
            Spacer(Modifier.height(8.dp))
            Text("Camera RTMP URL (put this in the device below):", style = MaterialTheme.typography.bodySmall)
            // An empty address list shows a warning, and the rows below draw nothing.
            if (addrs.isEmpty()) {
                Text(
                    "No network found - join a Wi-Fi network or turn on the hotspot",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // At most the first three addresses are listed. Each entry destructures into an
            // interface name and an address, and only the address goes into the URL.
            addrs.take(3).forEach { (name, addr) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${BridgeSettings.cameraUrl(addr)}  ($name)",
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Copies the bare URL, without the "(name)" suffix shown in the row.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(BridgeSettings.cameraUrl(addr))) }) { Text("Copy") }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                // Re-reads the addresses and replaces addrs, which recomposes the URL rows.
                TextButton(onClick = { addrs = BridgeSettings.localAddresses() }) { Text("Refresh addresses") }
                // showLog is local UI state only; hiding the log does not affect what BridgeState
                // collects.
                TextButton(onClick = { showLog = !showLog }) { Text(if (showLog) "Hide log" else "Show log") }
            }
            if (showLog) {
                // Last 40 lines, newest at the bottom, height capped.
                Column(modifier = Modifier.heightIn(max = 260.dp)) {
                    // Only the last 40 entries are drawn, in list order, inside a column capped at
                    // 260 dp tall.
                    log.takeLast(40).forEach { line ->
                        Text(line, fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 12.sp)
                    }
                }
                // Copies the whole log joined with newlines, not just the 40 lines on screen.
                TextButton(onClick = { clipboard.setText(AnnotatedString(log.joinToString("\n"))) }) {
                    Text("Copy log")
                }
            }
        }
    }
}
