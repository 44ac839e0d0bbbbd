package com.calrelin.djiremote.bridge

import android.media.MediaFormat
import com.calrelin.djiremote.Host
import com.calrelin.djiremote.StandIn
import com.calrelin.djiremote.StandIn.Companion.eventually
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class EncodePipelineTest {
    private val port = StandIn.freePort()
    /**
     * The server process starts with each test instance, on its own free port.
     */
    private val server = StandIn("stubs/MediaServer.java", "$port")
    private val log = CopyOnWriteArrayList<String>()
    private var pipeline: EncodePipeline? = null
    private var camera: CameraStream? = null

    /** The "encoder's" parameter sets, which its output format reports as csd-0 and csd-1. */
    private val encSps = RtspTest.SPS.copyOf().also { it[3] = 0x29 }
    private val encPps = byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte())

    @After
    fun tearDown() {
        camera?.end()
        pipeline?.stop()
        server.stop()
    }

    private fun start() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, Host.codec {})
        // The encoder's output format gets each parameter set behind a four-byte start code.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, Host.codec { f ->
            f.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + encSps))
            f.setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + encPps))
        })
        // CameraStream connects in its constructor, so the server must be listening first.
        server.await("rtsp: listening")
        camera = CameraStream(port)
        // The 3,000,000 rate shows up as 3000 kbps in the log line the first test checks.
        pipeline = EncodePipeline("127.0.0.1", port, "live/cam", "live/enc", 3_000_000, { HwEncoder(false, 1) }) { log.add(it) }
            .also { it.start() }
        // start returns only once the pipeline says it is sending.
        eventually { log.contains("encoder: sending re-encoded stream to the relay") }
    }

    @Test
    fun reEncodedStreamIsPublishedKeyframeFirstWithEncoderParams() {
        start()
        assertTrue(log.contains("encoder: H.264 1920x1080 @ 3000 kbps"))
        val rec = RtspTest.Rec()
        val reader = RtspReader("127.0.0.1", port, "live/enc", rec)
        // run blocks, so the reader gets its own thread; its error is dropped because reader.stop
        // ends it.
        Thread { runCatching { reader.run() } }.start()
        eventually { rec.calls.count { it.startsWith("video") } > 30 }
        reader.stop()
        val first = rec.calls.first { it.startsWith("video") }
        // The reader's first call carries the encoder's parameter sets, not the camera's SPS.
        assertEquals("params " + RtspTest.sum(listOf(encSps, encPps)), rec.calls.first())
        // The first video access unit is a key frame: the encoder's SPS and PPS, then the same
        // 300-byte unit the camera sent.
        assertTrue(first, first.contains(" true " + RtspTest.sum(listOf(encSps, encPps, RtspTest.nal(0x65, 300)))))
        assertTrue(pipeline!!.framesOut() > 30)
    }

    @Test
    fun newSpsRestartsEncoderAndCameraComingBackReconnects() {
        start()
        // The camera's next key frame carries a different SPS, which must restart the encoder.
        camera!!.sps = RtspTest.SPS.copyOf().also { it[3] = 0x1f }
        eventually { log.contains("encoder: camera video format changed - restarting encoder") }
        eventually { log.count { it.startsWith("encoder: H.264 1920x1080") } == 2 }
        camera!!.end()
        eventually { log.contains("encoder: camera stream ended") }
        // Frames counted before the camera returns, so the wait below needs more than ten new
        // ones.
        val frames = pipeline!!.framesOut()
        camera = CameraStream(port)
        // A third encoder start, followed by new frames, shows the pipeline reconnected to the new
        // camera.
        eventually { log.count { it.startsWith("encoder: H.264 1920x1080") } == 3 && pipeline!!.framesOut() > frames + 10 }
    }

    @Test
    fun hevcUnavailableWithNoHevcEncoder() {
        // No HEVC codec is listed in this test.
        assertFalse(HwEncoder.hevcAvailable())
    }

    @Test
    fun hevcAvailableWhenAnHevcEncoderIsListed() {
        // Listed before MediaCodecList is first read, which caches the list.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setColorFormats(intArrayOf(0x7f420888))
                    .setProfileLevels(arrayOf())
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC) })
                    .build(),
            ).build(),
        )
        assertTrue(HwEncoder.hevcAvailable())
    }
}
