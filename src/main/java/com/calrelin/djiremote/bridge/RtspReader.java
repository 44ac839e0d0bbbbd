package com.calrelin.djiremote.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Plays rtsp://host:port/path with RTP interleaved on the RTSP connection, and hands its H.264
 * access units and AAC units to a Listener.
 */
public final class RtspReader {

    public interface Listener {
        void onVideoParams(byte[] sps, byte[] pps);
        void onVideoAu(List<byte[]> nals, long ptsUs, boolean key);
        void onAudioConfig(byte[] asc, int sampleRate, int channels);
        void onAudioAu(byte[] au, long ptsUs);
    }

    /** Track i comes on interleaved channels 2i (RTP) and 2i + 1 (RTCP). */
    private static final class Track {
        final boolean video;
        final int clock;
        int seq = -1;
        int lastTs;
        /** RTP timestamp relative to the track's first, unwrapped. */
        long ts;
        /** An FU-A NAL unit or an AAC unit in fragments. */
        ByteArrayOutputStream part;

        Track(boolean video, int clock) {
            this.video = video;
            this.clock = clock;
        }
    }

    private final String host;
    private final int port;
    private final String path;
    private final Listener listener;
    private volatile boolean stopped;
    private volatile Socket socket;

    private final List<Track> tracks = new ArrayList<>();
    private List<byte[]> au = new ArrayList<>();
    private long auPts;
    private byte[] sps, pps;

    public RtspReader(String host, int port, String path, Listener listener) {
        this.host = host;
        this.port = port;
        this.path = path;
        this.listener = listener;
    }

    /** Returns when the server ends the stream or stop() is called. Throws when the connection fails. */
    public void run() throws Exception {
        Rtp.Conn c = new Rtp.Conn(host, port);
        socket = c.socket;
        try {
            if (stopped) return;
            // A server that goes silent for 10 s counts as a failed connection.
            c.socket.setSoTimeout(10_000);
            String url = "rtsp://" + host + ":" + port + "/" + path;
            Rtp.Msg d = c.request("DESCRIBE", url, "Accept: application/sdp\r\n", "");
            String base = d.headers.getOrDefault("content-base", url);
            // The first H.264 and the first AAC track are played.
            boolean gotVideo = false, gotAudio = false;
            for (String m : d.body.split("\r?\nm=")) {
                // Encoding, clock rate and channels, e.g. "MPEG4-GENERIC/48000/2".
                String[] map = (attr(m, "rtpmap").toUpperCase() + "//").split("/", -1);
                boolean video = !gotVideo && m.startsWith("video") && map[0].equals("H264");
                boolean audio = !gotAudio && m.startsWith("audio") && map[0].equals("MPEG4-GENERIC");
                if (!video && !audio) continue;
                gotVideo |= video;
                gotAudio |= !video;
                String control = attr(m, "control");
                if (!control.startsWith("rtsp://")) {
                    control = base + (base.endsWith("/") || control.isEmpty() ? "" : "/") + control;
                }
                int ch = 2 * tracks.size();
                c.request("SETUP", control,
                        "Transport: RTP/AVP/TCP;unicast;interleaved=" + ch + "-" + (ch + 1) + "\r\n", "");
                tracks.add(new Track(video, Integer.parseInt(map[1])));
                String fmtp = attr(m, "fmtp");
                String sets = Rtp.param(fmtp, "sprop-parameter-sets");
                String config = Rtp.param(fmtp, "config");
                if (video && sets != null) {
                    for (String set : sets.split(",")) param(Base64.getDecoder().decode(set));
                    if (sps != null && pps != null) listener.onVideoParams(sps, pps);
                } else if (!video && config != null) {
                    listener.onAudioConfig(Rtp.hex(config), Integer.parseInt(map[1]),
                            map[2].isEmpty() ? 1 : Integer.parseInt(map[2]));
                }
            }
            if (tracks.isEmpty()) throw new IOException("no H.264 or AAC track");
            c.request("PLAY", url, "Range: npt=0.000-\r\n", "");
            for (Object o; (o = c.next()) != null; ) {
                if (o instanceof byte[]) packet(c.channel, (byte[]) o);
            }
        } catch (IOException e) {
            if (!stopped) throw e;
        } finally {
            c.close();
        }
    }

    /** Makes a running run() return. */
    public void stop() {
        stopped = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {}
        }
    }

    /** The value of an SDP media section's attribute past the payload type, or "". */
    private static String attr(String media, String name) {
        for (String l : media.split("\r?\n")) {
            if (l.startsWith("a=" + name + ":")) {
                String v = l.substring(name.length() + 3).trim();
                return name.equals("control") ? (v.equals("*") ? "" : v) : v.substring(v.indexOf(' ') + 1);
            }
        }
        return "";
    }

    /** Keeps an SPS or PPS. Returns whether it differs from the one kept before. */
    private boolean param(byte[] nal) {
        int t = nal[0] & 0x1f;
        if (t != 7 && t != 8 || Arrays.equals(nal, t == 7 ? sps : pps)) return false;
        if (t == 7) {
            sps = nal;
        } else {
            pps = nal;
        }
        return true;
    }

    private void packet(int ch, byte[] p) {
        if ((ch & 1) != 0 || ch / 2 >= tracks.size() || p.length < 12) return;
        Track t = tracks.get(ch / 2);
        int seq = SrtlaSender.u16(p, 2);
        int ts = SrtlaSender.s32(p, 4);
        if (t.seq >= 0 && seq != ((t.seq + 1) & 0xffff)) t.part = null;
        t.ts = t.seq < 0 ? 0 : t.ts + (ts - t.lastTs);
        t.seq = seq;
        t.lastTs = ts;
        int off = Rtp.payloadStart(p);
        int end = Rtp.payloadEnd(p);
        if (off >= end) return;
        if (t.video) {
            video(t, p, off, end, (p[1] & 0x80) != 0);
        } else {
            audio(t, p, off, end);
        }
    }

    /** RFC 6184: single NAL unit, STAP-A and FU-A packets. An access unit ends at the marker bit. */
    private void video(Track t, byte[] p, int off, int end, boolean marker) {
        long pts = t.ts * 1_000_000 / t.clock;
        if (!au.isEmpty() && pts != auPts) flush();
        auPts = pts;
        int type = p[off] & 0x1f;
        if (type == 24) {
            for (int i = off + 1, n; i + 2 < end; i += 2 + n) {
                n = Math.min(SrtlaSender.u16(p, i), end - i - 2);
                if (n > 0) au.add(Arrays.copyOfRange(p, i + 2, i + 2 + n));
            }
        } else if (type == 28 && end - off > 2) {
            int h = p[off + 1];
            if ((h & 0x80) != 0) {
                t.part = new ByteArrayOutputStream();
                t.part.write((p[off] & 0xe0) | (h & 0x1f));
            }
            if (t.part != null) {
                t.part.write(p, off + 2, end - off - 2);
                if ((h & 0x40) != 0) {
                    au.add(t.part.toByteArray());
                    t.part = null;
                }
            }
        } else if (type >= 1 && type <= 23) {
            au.add(Arrays.copyOfRange(p, off, end));
        }
        if (marker) flush();
    }

    private void flush() {
        if (au.isEmpty()) return;
        boolean key = false;
        boolean changed = false;
        for (byte[] n : au) {
            key |= (n[0] & 0x1f) == 5;
            changed |= param(n);
        }
        if (changed && sps != null && pps != null) listener.onVideoParams(sps, pps);
        listener.onVideoAu(au, auPts, key);
        au = new ArrayList<>();
    }

    /**
     * RFC 3640 AAC-hbr: AU-headers-length in bits, 16-bit AU headers (13-bit size, 3-bit index),
     * then the units. A unit larger than a packet comes in fragments that repeat its header.
     */
    private void audio(Track t, byte[] p, int off, int end) {
        int n = end - off < 4 ? 0 : SrtlaSender.u16(p, off) / 16;
        for (int i = 0, d = off + 2 + 2 * n; i < n && d <= end; i++) {
            int size = SrtlaSender.u16(p, off + 2 + 2 * i) >> 3;
            long pts = (t.ts + 1024L * i) * 1_000_000 / t.clock;
            if (n == 1 && (t.part != null || size > end - d)) {
                if (t.part == null) t.part = new ByteArrayOutputStream();
                t.part.write(p, d, end - d);
                if (t.part.size() >= size) {
                    listener.onAudioAu(Arrays.copyOf(t.part.toByteArray(), size), pts);
                    t.part = null;
                }
                return;
            }
            if (size > end - d) return;
            listener.onAudioAu(Arrays.copyOfRange(p, d, d + size), pts);
            d += size;
        }
    }
}
