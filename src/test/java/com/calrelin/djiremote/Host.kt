package com.calrelin.djiremote

import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.media.MediaFormat
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetwork

/**
 * Does the host's part for the app under Robolectric, and no more: runs the services that the app
 * starts and stops, hands each network request a network, gives the phone's H.264 codecs (no HEVC
 * encoder), and stands in for a BLE camera. The app's native library dir is stubs/, where
 * libmediamtx.so starts the media-server stand-in.
 */
class Host {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val served = HashSet<ConnectivityManager.NetworkCallback>()
    private var netId = 100

    init {
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        // Buffers take a camera frame and pass it through; the encoder reports the camera's
        // parameter sets (the decoder's csd-0/csd-1) as its own.
        var csd = MediaFormat()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec { csd = it })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec { f ->
            for (k in listOf("csd-0", "csd-1")) f.setByteBuffer(k, csd.getByteBuffer(k)?.duplicate())
        })
    }

    companion object {
        /** A pass-through codec whose buffers take a camera frame; [configured] sees its format. */
        fun codec(configured: (MediaFormat) -> Unit) =
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(i: ByteBuffer, o: ByteBuffer) { o.put(i) }
                override fun onConfigured(f: MediaFormat, s: android.view.Surface?, c: android.media.MediaCrypto?, flags: Int) = configured(f)
            })
    }

    /** Does what is due; called from the main thread after each step and while waiting. */
    @Suppress("UNCHECKED_CAST")
    fun pump() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            services.getOrPut(i.component!!.className) {
                Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create()
            }.withIntent(i).startCommand(0, services.size)
        }
        while (true) services.remove((sa.nextStoppedService ?: break).component!!.className)?.destroy()
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        for (cb in shadowOf(cm).networkCallbacks.toList()) if (served.add(cb)) cb.onAvailable(ShadowNetwork.newInstance(netId++))
        ShadowLooper.idleMainLooper()
    }

    /** Ends every service still running. */
    fun stopAll() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** Bluetooth on, its permissions granted, and a BLE camera with this name and MAC in range. */
    fun bleCamera(name: String, mac: String) {
        shadowOf(app).grantPermissions(
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, System.nanoTime()))
    }
}
