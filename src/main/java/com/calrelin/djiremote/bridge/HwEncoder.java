/*
 * Re-encodes each H.264 access unit handed over by the pipeline, synchronously on the caller's
 * thread. start builds the decoder from the SPS and PPS with start codes and the encoder at a
 * placeholder bitrate, and must run before decode, setBitrate or requestKeyframe. decode queues
 * one access unit, copies every ready decoded frame into an encoder input buffer, then drains the
 * encoder, splitting its Annex-B output into NAL units that go to the Output as parameter sets or
 * frames. Neither codec uses a surface; all frames pass as bytes. stop releases both codecs.
 */
package com.calrelin.djiremote.bridge;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's re-encoder on MediaCodec: an H.264 decoder for the camera's stream feeding an H.265
 * or H.264 encoder. Decoded frames move between the two codecs by buffer.
 */
public final class HwEncoder implements EncodePipeline.Encoder {
    /**
     * Only a hint for the encoder's rate control; frame timing comes from each pts.
     */
    private static final int FPS = 30;
    /**
     * 10 ms wait for a free codec input buffer.
     */
    private static final long DEQUEUE_US = 10_000;
    /**
     * Annex-B start code put before each NAL unit the decoder gets.
     */
    private static final byte[] START = {0, 0, 0, 1};

    private final boolean hevc;
    private final int keyframeS;
    /**
     * Filled by each dequeueOutputBuffer call and read right after it, by both the decode and the
     * drain loop.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private MediaCodec encoder;
    private EncodePipeline.Output output;

    public HwEncoder(boolean hevc, int keyframeS) {
        this.hevc = hevc;
        this.keyframeS = keyframeS;
    }

    /** True when the phone lists an HEVC encoder. */
    public static boolean hevcAvailable() {
        for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!ci.isEncoder()) continue;
            for (String t : ci.getSupportedTypes()) {
                if (t.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) return true;
            }
        }
        return false;
    }

    @Override
    public void start(byte[] sps, byte[] pps, int width, int height, EncodePipeline.Output output)
            throws Exception {
        this.output = output;
        MediaFormat in = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        in.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(sps)));
        in.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(pps)));
        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // No surface, so decoded frames come back as ByteBuffers that can be copied.
        decoder.configure(in, null, null, 0);

        String mime = hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat out = MediaFormat.createVideoFormat(mime, width, height);
        out.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // The pipeline sets the real target right after start.
        out.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        out.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // Keyframe interval in seconds.
        out.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeS);
        encoder = MediaCodec.createEncoderByType(mime);
        encoder.configure(out, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        decoder.start();
        encoder.start();
    }

    @Override
    public boolean decode(List<byte[]> nals, long pts, boolean key) {
        int i = decoder.dequeueInputBuffer(DEQUEUE_US);
        // No input buffer within 10 ms: the access unit is not queued and the caller learns it
        // from false.
        if (i < 0) return false;
        ByteBuffer b = decoder.getInputBuffer(i);
        b.clear();
        for (byte[] n : nals) {
            b.put(START);
            b.put(n);
        }
        decoder.queueInputBuffer(i, 0, b.position(), pts, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        // Decoded frames go straight into the encoder, with their pts and flags.
        int o;
        // Zero-timeout poll until the decoder has nothing ready; negative info codes such as a
        // format change are skipped.
        while ((o = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (o < 0) continue;
            // With no encoder input within 10 ms the decoded frame is released unencoded.
            int e = encoder.dequeueInputBuffer(DEQUEUE_US);
            if (e >= 0) {
                ByteBuffer src = decoder.getOutputBuffer(o);
                ByteBuffer dst = encoder.getInputBuffer(e);
                dst.clear();
                // Copies at most the encoder buffer's capacity, e.g. 3,110,400 decoded bytes into
                // a 3,000,000-byte buffer copies 3,000,000.
                src.limit(src.position() + Math.min(src.remaining(), dst.remaining()));
                dst.put(src);
                // Only the key-frame flag passes on; other decoder flags are masked off.
                encoder.queueInputBuffer(e, 0, dst.position(), info.presentationTimeUs,
                        info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            decoder.releaseOutputBuffer(o, false);
        }
        // Drained after every access unit so encoder output does not back up.
        drainEncoder();
        return true;
    }

    private void drainEncoder() {
        int o;
        while ((o = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // The output format carries the parameter sets; the loop then goes on, since this code
            // is negative.
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Parameter sets: csd-0 (SPS, or VPS+SPS+PPS for H.265) and csd-1 (PPS).
                MediaFormat f = encoder.getOutputFormat();
                List<byte[]> params = new ArrayList<>();
                for (String k : new String[]{"csd-0", "csd-1"}) {
                    ByteBuffer c = f.containsKey(k) ? f.getByteBuffer(k) : null;
                    if (c != null) params.addAll(split(c));
                }
                if (!params.isEmpty()) output.onParams(params);
            }
            if (o < 0) continue;
            List<byte[]> nals = split(encoder.getOutputBuffer(o));
            // Codec-config buffers also hold parameter sets, so they go to onParams rather than
            // onFrame.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                output.onParams(nals);
            } else if (!nals.isEmpty()) {
                output.onFrame(nals, info.presentationTimeUs,
                        (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
            }
            encoder.releaseOutputBuffer(o, false);
        }
    }

    @Override
    public void setBitrate(int bps) {
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
        // Changes the target while running, without reconfiguring the encoder.
        encoder.setParameters(b);
    }

    @Override
    public void requestKeyframe() {
        Bundle b = new Bundle();
        b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        encoder.setParameters(b);
    }

    @Override
    public void stop() {
        for (MediaCodec c : new MediaCodec[]{decoder, encoder}) {
            if (c == null) continue;
            // stop can throw when a codec never started, e.g. start failed partway; release still
            // runs.
            try { c.stop(); } catch (Exception ignored) {}
            c.release();
        }
    }

    @Override
    public boolean hevc() { return hevc; }

    private static byte[] annexB(byte[] nal) {
        byte[] b = new byte[START.length + nal.length];
        System.arraycopy(START, 0, b, 0, START.length);
        System.arraycopy(nal, 0, b, START.length, nal.length);
        return b;
    }

    /** NAL units of an Annex-B buffer (3- or 4-byte start codes), without the start codes. */
    static List<byte[]> split(ByteBuffer buf) {
        byte[] b = new byte[buf.remaining()];
        // A duplicate is read, so the caller's buffer position does not move.
        buf.duplicate().get(b);
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                // A zero before 00 00 01 belongs to a 4-byte start code.
                int end = i > 0 && b[i - 1] == 0 ? i - 1 : i;
                // Adjacent start codes leave empty spans, which are skipped.
                if (start >= 0 && end > start) out.add(Arrays.copyOfRange(b, start, end));
                start = i + 3;
                i += 2;
            }
        }
        // The last unit runs to the end; a buffer with no start code gives an empty list.
        if (start >= 0 && start < b.length) out.add(Arrays.copyOfRange(b, start, b.length));
        return out;
    }
}
