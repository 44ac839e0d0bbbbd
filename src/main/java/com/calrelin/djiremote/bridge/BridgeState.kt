/*
 * Holds process-wide bridge status in StateFlows. Writers call the setters, and the UI collects
 * the read-only views. Stopping clears stats, links and the encoder line, and the log keeps a
 * rolling, timestamped list.
 */
package com.calrelin.djiremote.bridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-wide bridge status for the UI to observe. */
object BridgeState {
    data class Stats(
        val inKbps: Int = 0,
        val outKbps: Int = 0,
        val cameraOnline: Boolean = false,
        val boxConnected: Boolean = false,
    )

    /** Per-link status snapshot. */
    data class LinkInfo(
        val name: String,
        val up: Boolean,
        val kbps: Int,
        val windowPct: Int,
    )

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log method.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    private val _stats = MutableStateFlow(Stats())
    val stats: StateFlow<Stats> = _stats

    private val _links = MutableStateFlow<List<LinkInfo>>(emptyList())
    val links: StateFlow<List<LinkInfo>> = _links
    fun setLinks(l: List<LinkInfo>) { _links.value = l }

    // Camera-encode status line for the UI.
    private val _encoder = MutableStateFlow("")
    val encoder: StateFlow<String> = _encoder
    fun setEncoder(s: String) { _encoder.value = s }

    fun setRunning(r: Boolean) {
        _running.value = r
        // Only a stop resets the other flows; setRunning(true) leaves current stats, links and
        // encoder text as they are.
        if (!r) {
            _stats.value = Stats()
            _links.value = emptyList()
            _encoder.value = ""
        }
    }

    fun setStats(s: Stats) { _stats.value = s }

    @Synchronized
    fun log(line: String) {
        // Each call builds a new list and keeps the last 300 lines, with local time in HH:mm:ss.
        // @Synchronized stops concurrent callers from overwriting each other's read-then-write.
        _log.value = (_log.value + "${fmt.format(Date())} $line").takeLast(300)
    }
}
