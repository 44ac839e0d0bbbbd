/*
 * Shows a scrollable about page with a back row, the installed app version, fixed description and
 * privacy text, a button that opens a web page, and the bundled license texts. The version and the
 * license text are each read once per composition through remember, so recompositions reuse them.
 * If reading either one fails, the screen shows "?" or empty text instead of throwing. Leaving the
 * screen happens only through the caller's onBack lambda.
 */
package com.calrelin.djiremote.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Any exception from the package lookup is caught and shown as "?", and remember keeps the
    // lookup from running again on every recomposition.
    val version = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrDefault("?") }
    val licenses = remember {
        // Each asset is read whole into a string, and a missing or unreadable file becomes an
        // empty string that still takes its place in the join. For example, if the second file is
        // missing, the result is the first file's text followed by two newlines.
        listOf("licenses.txt", "third_party_mediamtx.txt").joinToString("\n\n") { name ->
            runCatching { ctx.assets.open(name).bufferedReader().use { it.readText() } }.getOrDefault("")
        }
    }
    // verticalScroll comes before padding, so the padding sits inside the scrolling content and
    // scrolls with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("Back") }
            Spacer(Modifier.width(8.dp))
            Text("About IRL Bridge", style = MaterialTheme.typography.titleLarge)
        }
        Text("Version $version", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text(
            "IRL Bridge turns your phone into a bonding encoder for an action camera: the camera streams to " +
                "the phone over Wi-Fi (the phone's hotspot or a network they share), and the phone sends it to " +
                "your streaming server over SRT or SRTLA, with optional H.265 re-encoding and adaptive bitrate.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Works with DJI Osmo Action cameras. IRL Bridge is not made by, affiliated with or endorsed by DJI.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text("Privacy", style = MaterialTheme.typography.titleMedium)
        Text(
            "IRL Bridge has no account, no ads and no analytics. Your video goes only to the server you enter. " +
                "Settings stay on this phone. Bluetooth is used only to control your camera.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // If no app can handle the view intent, runCatching swallows the
            // ActivityNotFoundException and the tap does nothing.
            TextButton(onClick = {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/irl-bridge/"))) }
            }) { Text("Everything you need: app.example/irl-bridge") }
        }
        Spacer(Modifier.height(12.dp))
        Text("Open-source licenses", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // All license text is drawn by one Text inside the scrolling Column, and the small
        // monospace font keeps any column layout in the files lined up.
        Text(licenses, fontFamily = FontFamily.Monospace, fontSize = 10.sp, lineHeight = 13.sp)
    }
}
