package com.calrelin.djiremote.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

/**
 * Publishes H.264 or H.265 video, and AAC audio when there is an audio config, to
 * rtsp://host:port/path with RTP interleaved on the RTSP connection.
 */
public final class RtspPublisher {

    private static final byte[] NONE = new byte[0];

    private final Rtp.Conn conn;
    private final boolean hevc;
    private final int aRate;
    private final boolean audio;
    private final int ssrc = new Random().nextInt();
    private int vSeq;
    private int aSeq;
    private volatile boolean closed;

    /** Opens the session: ANNOUNCE, SETUP of each track and RECORD. Throws when that fails. */
    public RtspPublisher(String host, int port, String path, boolean hevc, List<byte[]> params,
                         byte[] asc, int aRate, int aCh) throws IOException {
        this.hevc = hevc;
        this.aRate = aRate;
        this.audio = asc != null;
        String url = "rtsp://" + host + ":" + port + "/" + path;
        String profile = "42e01f";
        for (byte[] n : params) {
            if (!hevc && (n[0] & 0x1f) == 7 && n.length > 3) profile = Rtp.hex(Arrays.copyOfRange(n, 1, 4));
        }
        String fmtp = hevc
                ? "sprop-vps=" + sets(params, 32) + ";sprop-sps=" + sets(params, 33)
                        + ";sprop-pps=" + sets(params, 34)
                : "packetization-mode=1;profile-level-id=" + profile + ";sprop-parameter-sets="
                        + sets(params, 7) + "," + sets(params, 8);
        String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Stream\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H26" + (hevc ? 5 : 4) + "/90000\r\na=fmtp:96 " + fmtp
                + "\r\na=control:trackID=0\r\n" + (asc == null ? "" : "m=audio 0 RTP/AVP 97\r\n"
                + "a=rtpmap:97 MPEG4-GENERIC/" + aRate + "/" + aCh + "\r\na=fmtp:97 profile-level-id=1;"
                + "mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=" + Rtp.hex(asc)
                + "\r\na=control:trackID=1\r\n");
        conn = new Rtp.Conn(host, port);
        try {
            conn.request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp);
            for (int i = 0; i < (asc != null ? 2 : 1); i++) {
                conn.request("SETUP", url + "/trackID=" + i, "Transport: RTP/AVP/TCP;unicast;interleaved="
                        + 2 * i + "-" + (2 * i + 1) + ";mode=record\r\n", "");
            }
            conn.request("RECORD", url, "Range: npt=0.000-\r\n", "");
        } catch (IOException e) {
            conn.close();
            throw e;
        }
        // The server sends nothing the publisher needs. Reading its data shows when it hangs up.
        Thread t = new Thread(() -> {
            try {
                InputStream in = conn.socket.getInputStream();
                byte[] buf = new byte[4096];
                while (in.read(buf) >= 0) {}
            } catch (IOException ignored) {
            } finally {
                closed = true;
            }
        }, "rtsp-publisher");
        t.setDaemon(true);
        t.start();
    }

    /** Base64 of the parameter sets of NAL type t, comma-separated. */
    private String sets(List<byte[]> params, int t) {
        StringBuilder sb = new StringBuilder();
        for (byte[] n : params) {
            if ((hevc ? (n[0] >> 1) & 0x3f : n[0] & 0x1f) != t) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(Base64.getEncoder().encodeToString(n));
        }
        return sb.toString();
    }

    /**
     * Sends one access unit (NAL units without start codes). Units larger than the payload limit go
     * as FU-A (RFC 6184) or FU (RFC 7798) fragments. The last packet carries the marker bit.
     */
    public synchronized void sendVideo(List<byte[]> nals, long ptsUs) throws IOException {
        check();
        long ts = ptsUs * 90 / 1000;
        for (int i = 0; i < nals.size(); i++) {
            byte[] n = nals.get(i);
            boolean last = i == nals.size() - 1;
            if (n.length <= Rtp.MAX_PAYLOAD) {
                Rtp.write(conn.out, 0, 96, last, vSeq++, ts, ssrc, NONE, n, 0, n.length);
                continue;
            }
            // The NAL header is replaced by the FU indicator (or payload header) and FU header.
            byte[] fu = hevc
                    ? new byte[]{(byte) ((n[0] & 0x81) | 49 << 1), n[1], (byte) ((n[0] >> 1) & 0x3f)}
                    : new byte[]{(byte) ((n[0] & 0xe0) | 28), (byte) (n[0] & 0x1f)};
            int h = hevc ? 2 : 1;
            for (int off = h; off < n.length; ) {
                int len = Math.min(Rtp.MAX_PAYLOAD - fu.length, n.length - off);
                byte[] head = fu.clone();
                if (off == h) head[fu.length - 1] |= 0x80;
                off += len;
                if (off == n.length) head[fu.length - 1] |= 0x40;
                Rtp.write(conn.out, 0, 96, last && off == n.length, vSeq++, ts, ssrc, head, n,
                        off - len, len);
            }
        }
        conn.out.flush();
    }

    /**
     * Sends one AAC unit, in fragments when it is larger than the payload limit (RFC 3640). Without
     * an audio track it is dropped.
     */
    public synchronized void sendAudio(byte[] au, long ptsUs) throws IOException {
        check();
        if (!audio) return;
        long ts = ptsUs * aRate / 1_000_000;
        byte[] head = {0, 16, (byte) (au.length >> 5), (byte) (au.length << 3)};
        int off = 0;
        do {
            int len = Math.min(Rtp.MAX_PAYLOAD - 4, au.length - off);
            off += len;
            Rtp.write(conn.out, 2, 97, off == au.length, aSeq++, ts, ssrc + 1, head, au, off - len, len);
        } while (off < au.length);
        conn.out.flush();
    }

    private void check() throws IOException {
        if (closed) throw new IOException("connection closed");
    }

    public void close() {
        closed = true;
        conn.close();
    }

    /** True after close() or once the server has dropped the connection. */
    public boolean isClosed() {
        return closed;
    }
}
