/*
 * Pulls a camera stream over RTSP, re-encodes its video through a pluggable encoder and
 * republishes it, with the camera's audio, to an RTSP relay, reconnecting either end when it
 * fails. Three threads cooperate. The reader loop pushes video access units into a decode queue.
 * The decode thread hands them one at a time to the encoder. The sender thread releases encoded
 * frames and audio from a pts-ordered queue, paced against the wall clock. The encoder, publisher,
 * parameter sets and queues are shared under one lock, and teardown drops them all. The encoder is
 * then rebuilt from the next camera keyframe, and the publisher from the next encoded keyframe.
 */
package com.calrelin.djiremote.bridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class EncodePipeline {

    public interface Encoder {
        void start(byte[] sps, byte[] pps, int width, int height,
                   Output output) throws Exception;
        boolean decode(List<byte[]> nals, long pts, boolean key);
        void setBitrate(int bps);
        void requestKeyframe();
        void stop();
        boolean hevc();
    }

    public interface Output {
        void onParams(List<byte[]> nals);
        void onFrame(List<byte[]> nals, long ptsUs, boolean keyframe);
    }

    public interface EncoderFactory {
        Encoder create();
    }

    public interface Log {
        void log(String message);
    }

    /**
     * Each item goes out half a second after its pts offset from the session's first frame,
     * leaving time for video and audio to be merged in pts order.
     */
    static final long PACE_DELAY_US = 500_000;

    private final String host;
    private final int port;
    private final String inPath;
    private final String outPath;
    private volatile int bitrate;
    private final EncoderFactory factory;
    private final Log log;

    private final Object lock = new Object();
    private final ArrayDeque<Object[]> audioQ = new ArrayDeque<>();
    /**
     * Ordered by pts; at equal pts, video goes before audio.
     */
    private final PriorityQueue<Item> outQ = new PriorityQueue<>((a, b) ->
            a.pts != b.pts ? Long.compare(a.pts, b.pts) : (a.video == b.video ? 0 : (a.video ? -1 : 1)));
    private final LinkedBlockingQueue<Item> decodeQ = new LinkedBlockingQueue<>();
    /**
     * Set when decode input was dropped or a decode failed; until the next keyframe, the decode
     * thread discards frames.
     */
    private volatile boolean needKey;

    private volatile boolean running;
    private volatile RtspReader reader;
    private Thread thread;
    private Thread senderThread;
    private Thread decodeThread;

    private byte[] sps, pps;
    private Encoder enc;
    private RtspPublisher pub;
    private List<byte[]> outParams;
    private long basePts;
    private long t0Nanos;
    private long lastKeyReq;
    private byte[] asc;
    private int aRate;
    private int aCh;
    private volatile long framesOut;
    private long lastBehindLog;

    public EncodePipeline(String host, int port, String inPath, String outPath,
                          int bitrateBps, EncoderFactory factory, Log log) {
        this.host = host;
        this.port = port;
        this.inPath = inPath;
        this.outPath = outPath;
        this.bitrate = bitrateBps;
        this.factory = factory;
        this.log = log;
    }

    public long framesOut() { return framesOut; }

    /**
     * The value is stored so that an encoder created later starts at it; a live encoder is updated
     * under the lock.
     */
    public void setBitrate(int bps) {
        this.bitrate = bps;
        synchronized (lock) {
            if (enc != null) enc.setBitrate(bps);
        }
    }

    public void start() {
        running = true;
        thread = new Thread(this::loop, "encode-pipeline");
        thread.start();
        senderThread = new Thread(this::sendLoop, "encode-sender");
        senderThread.start();
        decodeThread = new Thread(this::decodeLoop, "encode-decode");
        decodeThread.start();
    }

    /**
     * The reader is stopped so its blocking run returns, each thread is interrupted out of its
     * wait, and teardown releases the encoder and publisher.
     */
    public void stop() {
        running = false;
        RtspReader r = reader;
        if (r != null) r.stop();
        if (thread != null) thread.interrupt();
        if (senderThread != null) senderThread.interrupt();
        if (decodeThread != null) decodeThread.interrupt();
        teardown();
    }

    private void loop() {
        boolean warned = false;
        // Each pass opens a fresh reader and blocks in run until the stream ends or fails. The
        // wait message is logged once per run of failures and re-armed after a session that ended
        // normally.
        while (running) {
            reader = new RtspReader(host, port, inPath, listener);
            try {
                reader.run();
                if (running) {
                    log.log("encoder: camera stream ended");
                }
                warned = false;
            } catch (Exception e) {
                if (running && !warned) {
                    log.log("encoder: waiting for the camera (" + e.getMessage() + ")");
                    warned = true;
                }
            }
            // Dropping everything after each session means the next session rebuilds the encoder
            // from its first keyframe.
            teardown();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    private void teardown() {
        Encoder e;
        // The encoder is detached under the lock but stopped outside it, so a slow stop does not
        // hold up the other threads or the callbacks.
        synchronized (lock) {
            e = enc;
            enc = null;
            RtspPublisher p = pub;
            if (p != null) {
                p.close();
                pub = null;
            }
            outParams = null;
            audioQ.clear();
            outQ.clear();
            decodeQ.clear();
        }
        if (e != null) {
            try { e.stop(); } catch (Exception ignored) {}
        }
    }

    /** The only place frames enter the encoder: one at a time, in stream order. */
    private void decodeLoop() {
        while (running) {
            Item it;
            try {
                it = decodeQ.take();
            } catch (InterruptedException ie) {
                return;
            }
            // needKey is read once, so the skip test and the clearing below agree even if the
            // reader changes it in between.
            boolean skipping = needKey;
            if (skipping && !it.key) continue;
            Encoder e;
            synchronized (lock) {
                e = enc;
            }
            // Frames that arrive while no encoder exists are discarded.
            if (e == null) continue;
            // Cleared before decoding only by the keyframe that ends a skip, so a skip that the
            // reader sets meanwhile holds. A failed decode sets it again.
            if (skipping) needKey = false;
            boolean ok;
            try {
                ok = e.decode(it.nals, it.pts, it.key);
            } catch (Exception ex) {
                ok = false;
            }
            if (!ok) needKey = true;
        }
    }

    /** Sole writer to the relay: re-aligns the re-encoded stream to the wall clock. */
    private void sendLoop() {
        // The sender keeps the lock throughout and gives it up only inside wait, which is when the
        // callbacks can enqueue.
        synchronized (lock) {
            while (running) {
                try {
                    Item it = outQ.peek();
                    if (it == null || pub == null) {
                        lock.wait(50);
                        continue;
                    }
                    // E.g. basePts 1,000,000 µs and item pts 1,040,000 µs: due 540 ms after
                    // t0Nanos.
                    long at = t0Nanos + (it.pts - basePts + PACE_DELAY_US) * 1000L;
                    long waitNs = at - System.nanoTime();
                    if (waitNs > 1_000_000L) {
                        // Waits are capped at 50 ms, so a stop or a newly queued earlier item is
                        // noticed soon.
                        lock.wait(Math.min(waitNs / 1_000_000L, 50));
                        continue;
                    }
                    outQ.poll();
                    try {
                        if (it.video) {
                            pub.sendVideo(it.nals, it.pts);
                            framesOut++;
                        } else {
                            pub.sendAudio(it.au, it.pts);
                        }
                    } catch (Exception e) {
                        // The publisher and queue are dropped and a keyframe requested, so onFrame
                        // opens a new session from the next encoded keyframe.
                        log.log("encoder: publish error (" + e.getMessage() + ") - reconnecting");
                        pub.close();
                        pub = null;
                        outQ.clear();
                        if (enc != null) enc.requestKeyframe();
                    }
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private final RtspReader.Listener listener = new RtspReader.Listener() {
        @Override
        public void onVideoParams(byte[] sps, byte[] pps) {
            // Only a change after the first parameter sets, with an encoder running, forces a
            // restart; the first arrival just stores them.
            boolean changed = false;
            synchronized (lock) {
                if (EncodePipeline.this.sps != null
                        && (!Arrays.equals(sps, EncodePipeline.this.sps)
                        || !Arrays.equals(pps, EncodePipeline.this.pps))) {
                    changed = true;
                }
                EncodePipeline.this.sps = sps;
                EncodePipeline.this.pps = pps;
                changed = changed && EncodePipeline.this.enc != null;
            }
            if (changed) {
                log.log("encoder: camera video format changed - restarting encoder");
                teardown();
            }
        }

        @Override
        public void onVideoAu(List<byte[]> nals, long pts, boolean key) {
            synchronized (lock) {
                // The encoder is created lazily on a keyframe once SPS and PPS are known, sized
                // from the SPS; a null size means it could not be read and the frame is dropped.
                if (enc == null) {
                    if (!key || sps == null || pps == null) return;
                    int[] size = Rtp.h264Size(sps);
                    if (size == null) {
                        log.log("encoder: cannot read camera resolution");
                        return;
                    }
                    Encoder e = factory.create();
                    try {
                        e.start(sps, pps, size[0], size[1], output);
                        // Applied right after start, so a rate set before the encoder existed
                        // takes effect.
                        e.setBitrate(bitrate);
                        enc = e;
                        log.log("encoder: " + (e.hevc() ? "H.265" : "H.264") + " "
                                + size[0] + "x" + size[1] + " @ " + (bitrate / 1000) + " kbps");
                    } catch (Exception ex) {
                        log.log("encoder: failed to start (" + ex + ")");
                        try { e.stop(); } catch (Exception ignored) {}
                        return;
                    }
                }
            }
            // The decoder is the slow path - it can only skip by dropping input,
            // and never blocks the camera reader.
            if (decodeQ.size() > 45) {
                decodeQ.clear();
                needKey = true;
                long now = System.currentTimeMillis();
                if (now - lastBehindLog > 5000) {
                    lastBehindLog = now;
                    log.log("encoder: falling behind the camera - skipping to the next keyframe");
                }
            }
            decodeQ.add(new Item(pts, nals, key));
        }

        @Override
        public void onAudioConfig(byte[] asc, int sampleRate, int channels) {
            synchronized (lock) {
                EncodePipeline.this.asc = asc;
                EncodePipeline.this.aRate = sampleRate;
                EncodePipeline.this.aCh = channels;
            }
        }

        @Override
        public void onAudioAu(byte[] au, long pts) {
            synchronized (lock) {
                // Audio is ignored until an encoder exists. While the publisher is down, audio is
                // buffered, keeping the newest 400 units, to be replayed when a session opens.
                if (enc == null) return;
                if (pub == null) {
                    audioQ.add(new Object[]{au, pts});
                    while (audioQ.size() > 400) audioQ.poll();
                    return;
                }
                // Units from before the session's first frame are dropped, since pacing is
                // measured from basePts.
                if (pts >= basePts) {
                    outQ.add(new Item(pts, au));
                    lock.notifyAll();
                }
            }
        }
    };

    private final Output output = new Output() {
        @Override
        public void onParams(List<byte[]> nals) {
            synchronized (lock) {
                if (outParams != null && pub != null && !sameParams(outParams, nals)) {
                    // Parameter sets changed under a live stream: the publisher was
                    // built with the old ones, so the session must be rebuilt.
                    pub.close();
                    pub = null;
                }
                // A copy is kept and placed in front of every keyframe that is sent.
                outParams = new ArrayList<>(nals);
            }
        }

        @Override
        public void onFrame(List<byte[]> nals, long pts, boolean key) {
            synchronized (lock) {
                if (enc == null) return;
                // A dead publisher is reopened only on a keyframe with known parameter sets.
                // Otherwise a keyframe is requested, at most once per second.
                if (pub == null || pub.isClosed()) {
                    if (pub != null) {
                        pub.close();
                        pub = null;
                    }
                    if (!key || outParams == null) {
                        long now = System.currentTimeMillis();
                        if (now - lastKeyReq > 1000) {
                            lastKeyReq = now;
                            enc.requestKeyframe();
                        }
                        return;
                    }
                    try {
                        pub = new RtspPublisher(host, port, outPath, enc.hevc(),
                                outParams, asc, aRate, aCh);
                        // This frame's pts becomes the session's time zero, tied to now. Buffered
                        // audio from that pts on is moved into the send queue.
                        basePts = pts;
                        t0Nanos = System.nanoTime();
                        outQ.clear();
                        for (Object[] a : audioQ) {
                            if ((Long) a[1] >= basePts) {
                                outQ.add(new Item((Long) a[1], (byte[]) a[0]));
                            }
                        }
                        audioQ.clear();
                        log.log("encoder: sending re-encoded stream to the relay");
                    } catch (Exception e) {
                        log.log("encoder: publish failed (" + e.getMessage() + ")");
                        pub = null;
                        return;
                    }
                }
                List<byte[]> toSend;
                // Keyframes get the stored parameter sets in front, and in-band ones are removed,
                // so each keyframe carries the current sets exactly once.
                if (key) {
                    toSend = new ArrayList<>(outParams);
                    for (byte[] n : nals) {
                        if (!isParam(n)) toSend.add(n);
                    }
                } else {
                    toSend = nals;
                }
                if (pts >= basePts) {
                    outQ.add(new Item(pts, toSend, key));
                    lock.notifyAll();
                }
            }
        }
    };

    private boolean isParam(byte[] nal) {
        Encoder e = enc;
        if (e != null && e.hevc()) {
            // HEVC NAL type is bits 1–6 of the first byte, with 32–34 being VPS, SPS and PPS; the
            // H.264 type is the low 5 bits, with 7 and 8 being SPS and PPS.
            int t = (nal[0] >> 1) & 0x3F;
            return t >= 32 && t <= 34;
        }
        int t = nal[0] & 0x1F;
        return t == 7 || t == 8;
    }

    private static boolean sameParams(List<byte[]> a, List<byte[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    /**
     * Either a video access unit with its NAL list, or an audio unit in au; video tells which
     * fields are set.
     */
    private static final class Item {
        final long pts;
        final boolean video;
        final boolean key;
        final List<byte[]> nals;
        final byte[] au;

        Item(long pts, List<byte[]> nals, boolean key) {
            this.pts = pts;
            this.video = true;
            this.key = key;
            this.nals = nals;
            this.au = null;
        }

        Item(long pts, byte[] au) {
            this.pts = pts;
            this.video = false;
            this.key = false;
            this.nals = null;
            this.au = au;
        }
    }
}
