package com.calrelin.djiremote.bridge

import com.calrelin.djiremote.StandIn

/** Stands in for the camera: H.264 into live/cam, 25 fps, a key frame a second, made-up slices. */
class CameraStream(port: Int) : Thread() {
    private val pub = RtspPublisher("127.0.0.1", port, "live/cam", false, listOf(RtspTest.SPS, RtspTest.PPS), null, 0, 0)
    @Volatile var sps: ByteArray = RtspTest.SPS
    @Volatile private var on = true

    init { start() }

    override fun run() {
        var i = 0
        while (on) {
            val au = if (i % 25 == 0) listOf(sps, RtspTest.PPS, RtspTest.nal(0x65, 300)) else listOf(RtspTest.nal(0x41, 200))
            runCatching { pub.sendVideo(au, i * 40_000L) }
            i++
            sleep(40)
        }
        pub.close()
    }

    fun end() {
        on = false
        join()
    }

    companion object {
        /** Publishes once the media server at port takes it. */
        fun whenServerIsUp(port: Int): CameraStream {
            var cam: CameraStream? = null
            StandIn.eventually(60) { cam = runCatching { CameraStream(port) }.getOrNull(); cam != null }
            return cam!!
        }
    }
}
