package com.calrelin.djiremote.dji

/** A saved camera: its display name, the RTMP URL it streams to, and the BLE camera paired to it. */
data class SettingsDjiDevice(
    val id: String,
    val name: String,
    val rtmpUrl: String = "",
    val bleMac: String? = null,
    val bleName: String? = null,
    val modelHint: String? = null,
)
