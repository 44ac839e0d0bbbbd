/*
 * Runs the whole bridge from one service instance: onStartCommand posts the foreground
 * notification and queues startBridge once, startBridge resolves the relay, starts the sender and
 * its links, writes the media server's config and launches it, and optionally starts the encode
 * pipeline with its bitrate controller. The media server forwards one path over SRT to the
 * sender's local port, so camera video reaches the relay through it. A one-second tick polls the
 * sender and the media server's HTTP API, publishes link and camera stats to BridgeState and feeds
 * the controller's bitrate to the pipeline. onDestroy queues stopBridge on the same thread, so
 * teardown runs after start and any queued tick.
 */
package com.calrelin.djiremote.bridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.calrelin.djiremote.R
import java.io.File
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Foreground service that runs the bridge: the bundled media server takes the camera's RTMP, an
 * optional re-encode pipeline with adaptive bitrate, and the SRTLA (or plain SRT) sender to the
 * relay. Status goes to BridgeState. All bridge work runs on one thread, in order.
 */
class BridgeService : Service() {
    companion object {
        const val API_PORT = 9997
        private const val CHANNEL = "bridge"

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BridgeService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BridgeService::class.java))
        }
    }

    /**
     * One thread runs startBridge, every tick and stopBridge in submission order, so the fields
     * below are read and written without locking.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor()
    /**
     * Set on the main thread and never reset, so repeated start commands on this instance never
     * start a second bridge.
     */
    private var started = false
    private var sender: SrtlaSender? = null
    private var server: Process? = null
    private var pipeline: EncodePipeline? = null
    private var abr: AbrController? = null
    private val callbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    /**
     * Cumulative bytes per link name at the previous tick, used for per-second rates.
     */
    private val lastBytes = HashMap<String, Long>()
    /**
     * -1 means no sample yet, so the first successful poll reports 0 camera kbps.
     */
    private var lastCamBytes = -1L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Relay bridge", NotificationManager.IMPORTANCE_LOW))
        // Called on every start command, because a service started with startForegroundService
        // must enter the foreground soon afterwards.
        startForeground(
            1,
            NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Relay bridge running")
                .setOngoing(true)
                .build(),
        )
        if (!started) {
            started = true
            exec.execute { startBridge() }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Queued behind startBridge so it sees the fields start set; shutdown still runs this
        // queued task but cancels the periodic tick.
        exec.execute { stopBridge() }
        exec.shutdown()
        super.onDestroy()
    }

    private fun startBridge() {
        val v = BridgeSettings.load(this)
        val enc = BridgeSettings.loadEncode(this)
        BridgeState.setRunning(true)
        BridgeState.log("bridge: starting (${if (v.srtla) "SRTLA" else "SRT"} to ${v.host}:${v.port})")
        try {
            val relay = try {
                InetAddress.getByName(v.host)
            } catch (e: Exception) {
                // Caught below, logged with the host and turned into a full teardown.
                throw IllegalStateException("cannot resolve relay host ${v.host}")
            }
            val s = SrtlaSender(relay, v.port, BridgeSettings.LOCAL_SRTLA_PORT, !v.srtla) { BridgeState.log(it) }
            sender = s
            s.start()
            if (v.srtla) {
                requestLinks(s)
            } else {
                // Plain SRT uses a single socket on the default network; SRTLA links are added as
                // networks appear.
                s.addLink("default", DatagramSocket())
            }
            // With encoding on, the camera stays on live/cam and only the re-encoded live/enc is
            // forwarded to the sender.
            val outPath = if (enc.enabled) "live/enc" else "live/cam"
            startServer(outPath, v.streamId, BridgeSettings.latencyMs(this))
            if (enc.enabled) {
                // Limits are in bits per second, e.g. maxKbps 6000 gives 6,000,000.
                val a = AbrController(BridgeSettings.MIN_KBPS * 1000, enc.maxKbps * 1000, v.srtla)
                abr = a
                pipeline = EncodePipeline(
                    "127.0.0.1", BridgeSettings.LOCAL_RTSP_PORT, "live/cam", outPath, a.bitrate(),
                    { HwEncoder(enc.hevc, enc.keyframeS) }, { BridgeState.log(it) },
                ).also { it.start() }
            }
            // First tick after 1 s; the fixed 1 s period is what makes a byte delta times 8 / 1000
            // a kbps figure.
            exec.scheduleAtFixedRate({ tick() }, 1, 1, TimeUnit.SECONDS)
        } catch (e: Exception) {
            BridgeState.log("bridge: failed to start - ${e.message}")
            // Tears down whatever started before the failure; the later onDestroy runs stopBridge
            // again on cleared fields.
            stopBridge()
            stopSelf()
        }
    }

    /** One link per cellular, Wi-Fi and USB (ethernet) network, each socket bound to its network. */
    private fun requestLinks(s: SrtlaSender) {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        for ((transport, label) in listOf(
            NetworkCapabilities.TRANSPORT_CELLULAR to "cellular", NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_ETHERNET to "usb",
        )) {
            // Called on ConnectivityManager's thread, not on exec.
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    try {
                        val sock = DatagramSocket()
                        network.bindSocket(sock)
                        // The name carries the network, so each network of a transport is its own
                        // link and onLost removes exactly that one.
                        s.addLink("$label $network", sock)
                    } catch (e: Exception) {
                        BridgeState.log("bridge: $label link failed (${e.message})")
                    }
                }

                override fun onLost(network: Network) = s.removeLink("$label $network")
            }
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(transport)
                .build()
            // Requesting the network keeps it up, e.g. cellular alongside Wi-Fi, until the
            // callback is unregistered.
            cm.requestNetwork(req, cb)
            callbacks += cb
        }
    }

    /** The bundled media server, with the config it reads; its output lines go to the log. */
    private fun startServer(outPath: String, streamId: String, latencyMs: Int) {
        val conf = File(filesDir, "mediamtx.yml")
        // Both paths are declared, but only outPath gets srtOut, pointing at the sender's local
        // port with the stream id and latency.
        conf.writeText(
            """
            |rtmpAddress: :${BridgeSettings.RTMP_PORT}
            |rtspAddress: 127.0.0.1:${BridgeSettings.LOCAL_RTSP_PORT}
            |rtspTransports: [tcp]
            |api: yes
            |apiAddress: 127.0.0.1:$API_PORT
            |paths:
            |""".trimMargin() + listOf("live/cam", "live/enc").joinToString("") { path ->
                "  $path:\n" + if (path != outPath) "" else
                    "    srtOut: srt://127.0.0.1:${BridgeSettings.LOCAL_SRTLA_PORT}?streamid=$streamId&latency=$latencyMs\n"
            },
        )
        // The config path is the only argument; stderr is merged so one reader sees all output.
        val p = ProcessBuilder(File(applicationInfo.nativeLibraryDir, "libmediamtx.so").path, conf.path)
            .redirectErrorStream(true)
            .start()
        server = p
        // Ends when the process's output closes, e.g. after destroy.
        Thread({
            p.inputStream.bufferedReader().forEachLine { BridgeState.log("mediamtx: $it") }
        }, "mediamtx-log").start()
    }

    private fun tick() {
        val s = sender ?: return
        val links = s.stats().map {
            // A new link has no previous value, so it reports 0; 250,000 more bytes than last tick
            // gives 2000 kbps.
            val kbps = ((it.bytesSent - (lastBytes[it.name] ?: it.bytesSent)) * 8 / 1000).toInt()
            lastBytes[it.name] = it.bytesSent
            BridgeState.LinkInfo(it.name, it.up, kbps, it.windowPct)
        }
        BridgeState.setLinks(links)
        var camOnline = false
        var camKbps = 0
        try {
            // 500 ms timeouts keep a stalled server from holding up the tick; any failure leaves
            // the camera offline at 0 kbps.
            val c = URL("http://127.0.0.1:$API_PORT/v3/paths/get/live/cam").openConnection() as HttpURLConnection
            c.connectTimeout = 500
            c.readTimeout = 500
            if (c.responseCode == 200) {
                val j = JSONObject(c.inputStream.bufferedReader().readText())
                camOnline = j.optBoolean("ready")
                val bytes = j.optLong("bytesReceived")
                // Negative deltas become 0 when the counter drops; 1,000,000 to 1,750,000 bytes
                // gives 6000 kbps.
                if (lastCamBytes >= 0) camKbps = ((bytes - lastCamBytes) * 8 / 1000).toInt().coerceAtLeast(0)
                lastCamBytes = bytes
            }
            c.disconnect()
        } catch (_: Exception) {}
        BridgeState.setStats(BridgeState.Stats(camKbps, links.sumOf { it.kbps }, camOnline, s.linksUp() > 0))
        // Without encoding there is no bitrate to control.
        val a = abr ?: return
        val bps = a.update(s, System.currentTimeMillis())
        pipeline?.setBitrate(bps)
        BridgeState.setEncoder("${bps / 1000} kbps" + if (a.reason().isEmpty()) "" else " · ${a.reason()}")
    }

    private fun stopBridge() {
        // The pipeline stops before the server it reads from and publishes to.
        pipeline?.stop()
        pipeline = null
        abr = null
        server?.destroy()
        server = null
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregistered before the sender stops so no link is added to a stopped sender;
        // runCatching absorbs errors for callbacks not registered.
        callbacks.forEach { runCatching { cm.unregisterNetworkCallback(it) } }
        callbacks.clear()
        sender?.stop()
        sender = null
        // Logs once: after a failed start the second call finds running already false.
        if (BridgeState.running.value) BridgeState.log("bridge: stopped")
        BridgeState.setRunning(false)
    }
}
