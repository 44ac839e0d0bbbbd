/*
 * Stores the bridge's connection and camera-encode options in one private SharedPreferences file
 * named by PREFS, and reads them back with fixed defaults when a key is missing. load, save and
 * portFor build the port key from the srtla flag, so SRTLA and plain SRT each keep their own port.
 * validate checks the host, port and stream ID, while save only trims them. localAddresses lists
 * the device's IPv4 addresses ranked by interface name, and cameraUrl builds an RTMP URL on
 * RTMP_PORT for a chosen address.
 */
package com.calrelin.djiremote.bridge

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Stored settings for the bridge: relay host, per-mode port, stream ID,
 * SRTLA or plain SRT mode, latency and camera encode options.
 */
object BridgeSettings {
    data class Values(val host: String, val port: Int, val streamId: String, val srtla: Boolean = true)

    const val DEFAULT_SRTLA_PORT = 5000
    const val DEFAULT_SRT_PORT = 4001

    /** Latency in ms. */
    const val DEFAULT_LATENCY_MS = 1500

    const val LOCAL_RTSP_PORT = 8554
    const val RTMP_PORT = 1935
    const val LOCAL_SRTLA_PORT = 16000

    private const val PREFS = "bridge"

    fun load(ctx: Context): Values {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The mode is read first because it picks both the port key and its default; for example,
        // srtla false reads "port_srt" and falls back to 4001.
        val srtla = p.getBoolean("srtla", true)
        // Port is stored per mode.
        val port = p.getInt("port_" + (if (srtla) "srtla" else "srt"), if (srtla) DEFAULT_SRTLA_PORT else DEFAULT_SRT_PORT)
        // A missing host or stream ID comes back as an empty string, which validate then rejects.
        return Values(
            host = p.getString("host", "") ?: "",
            port = port,
            streamId = p.getString("streamId", "") ?: "",
            srtla = srtla,
        )
    }

    /**
     * Returns 1500 until saveLatency has run; saveLatency clamps its input, so 50 is stored as 120
     * and 9000 as 5000.
     */
    fun latencyMs(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("latency", DEFAULT_LATENCY_MS)

    fun saveLatency(ctx: Context, ms: Int) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("latency", ms.coerceIn(120, 5000)).apply()

    /** Stored port for the given mode. */
    fun portFor(ctx: Context, srtla: Boolean): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt("port_" + (if (srtla) "srtla" else "srt"), if (srtla) DEFAULT_SRTLA_PORT else DEFAULT_SRT_PORT)

    /**
     * The port goes only under the key for v.srtla, so switching modes keeps the other mode's
     * port; host and stream ID are trimmed but not validated here.
     */
    fun save(ctx: Context, v: Values) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("host", v.host.trim())
            .putInt("port_" + (if (v.srtla) "srtla" else "srt"), v.port)
            .putBoolean("srtla", v.srtla)
            .putString("streamId", v.streamId.trim())
            .apply()
    }

    /** Returns null if ok, else a UI error. */
    fun validate(v: Values): String? {
        if (!SAFE_HOST.matches(v.host.trim())) return "Relay server: enter the box IP from your dashboard"
        if (v.port !in 1..65535) return "Port must be 1-65535"
        // SAFE_ID also needs 4 to 128 characters, so "abc" fails even though the message names
        // only the allowed characters.
        if (!SAFE_ID.matches(v.streamId.trim())) return "Stream ID: letters, digits, - and _ only"
        return null
    }

    // Whitelists: no quote or space can pass.
    val SAFE_ID = Regex("^[A-Za-z0-9_-]{4,128}$")
    val SAFE_HOST = Regex("^[A-Za-z0-9.-]{1,253}$")

    /** Camera encode settings for the bridge path. */
    data class Encode(val enabled: Boolean, val hevc: Boolean, val maxKbps: Int, val keyframeS: Int = 1)

    const val MIN_KBPS = 500

    fun loadEncode(ctx: Context): Encode {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Encode(
            enabled = p.getBoolean("enc", false),
            hevc = p.getBoolean("enc_hevc", true),
            maxKbps = p.getInt("enc_max", 6000),
            keyframeS = p.getInt("enc_gop", 1),
        )
    }

    /**
     * maxKbps is clamped to 500..20000 and keyframeS to 1..2 on save, for example 30000 becomes
     * 20000; loadEncode does no clamping and returns 6000 and 1 when unset.
     */
    fun saveEncode(ctx: Context, e: Encode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enc", e.enabled)
            .putBoolean("enc_hevc", e.hevc)
            .putInt("enc_max", e.maxKbps.coerceIn(MIN_KBPS, 20000))
            .putInt("enc_gop", e.keyframeS.coerceIn(1, 2))
            .apply()
    }

    /**
     * IPv4 addresses of this device's up, non-loopback interfaces as
     * (interface name, address), access-point interfaces first.
     */
    fun localAddresses(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        try {
            // A null interface enumeration counts as empty. Any exception is swallowed, so the
            // result holds whatever was collected before it, possibly nothing.
            for (nif in NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()) {
                if (!nif.isUp || nif.isLoopback) continue
                for (a in Collections.list(nif.inetAddresses)) {
                    if (a is Inet4Address && !a.isLoopbackAddress) out += nif.name to a.hostAddress!!
                }
            }
        } catch (_: Exception) {}
        // Access-point/tethering interfaces first, then wlan, then others; cellular and dummy last.
        return out.sortedBy {
            // sortedBy is stable, so entries within a rank keep enumeration order; an "eth0" entry
            // (rank 2) sorts after "wlan0" (rank 1) but before "rmnet0" (rank 3).
            when {
                it.first.startsWith("ap") || it.first.startsWith("swlan") || it.first.startsWith("softap") -> 0
                it.first.startsWith("wlan") -> 1
                it.first.startsWith("rmnet") || it.first.startsWith("ccmni") || it.first.startsWith("dummy") -> 3
                else -> 2
            }
        }
    }

    fun cameraUrl(ip: String): String = "rtmp://$ip:$RTMP_PORT/live/cam"
}
