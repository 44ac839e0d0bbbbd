package com.calrelin.djiremote.bridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * RTP over RTSP interleaved frames ('$', channel, 16-bit length, packet), RTSP requests, and the
 * H.264 picture size.
 */
public final class Rtp {

    /** Largest RTP payload sent. Larger NAL units and AAC units are fragmented. */
    static final int MAX_PAYLOAD = 1400;

    private Rtp() {}

    /** Writes one RTP packet as an interleaved frame. Its payload is head, then data[off, off + len). */
    static void write(OutputStream out, int channel, int pt, boolean marker, int seq, long ts,
                      int ssrc, byte[] head, byte[] data, int off, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(16 + head.length).put((byte) '$').put((byte) channel)
                .putShort((short) (12 + head.length + len)).put((byte) 0x80)
                .put((byte) (pt | (marker ? 0x80 : 0))).putShort((short) seq).putInt((int) ts).putInt(ssrc);
        out.write(b.put(head).array());
        out.write(data, off, len);
    }

    /** Offset of an RTP packet's payload, past the CSRC list and any header extension. */
    static int payloadStart(byte[] p) {
        int i = 12 + 4 * (p[0] & 0x0f);
        return (p[0] & 0x10) != 0 ? i + 4 + 4 * SrtlaSender.u16(p, i + 2) : i;
    }

    /** End of an RTP packet's payload, before any padding. */
    static int payloadEnd(byte[] p) {
        return (p[0] & 0x20) != 0 ? p.length - (p[p.length - 1] & 0xff) : p.length;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The value of key in an SDP fmtp list such as "packetization-mode=1; config=1190", or null. */
    static String param(String fmtp, String key) {
        for (String kv : fmtp.split(";")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).trim().equalsIgnoreCase(key)) return kv.substring(i + 1).trim();
        }
        return null;
    }

    /** An RTSP message: its first line, headers (names in lower case) and body. */
    static final class Msg {
        String line;
        final Map<String, String> headers = new HashMap<>();
        String body;
    }

    /** One RTSP connection. */
    static final class Conn {
        final Socket socket = new Socket();
        final DataInputStream in;
        final OutputStream out;
        /** Channel of the frame next() returned last. */
        int channel;
        private int cseq;
        private String session;

        Conn(String host, int port) throws IOException {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        /** Sends a request and returns its response. Anything but 200 throws. */
        Msg request(String method, String url, String headers, String body) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            String s = method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers
                    + (session != null ? "Session: " + session + "\r\n" : "")
                    + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.flush();
            Object o;
            while (!((o = next()) instanceof Msg)) {
                if (o == null) throw new EOFException(method + ": connection closed");
            }
            Msg m = (Msg) o;
            if (!m.line.matches("RTSP/1\\.0 200\\b.*")) throw new IOException(method + ": " + m.line);
            String id = m.headers.get("session");
            if (id != null) session = id.split(";")[0].trim();
            return m;
        }

        /** The next interleaved frame (a byte[], see channel) or RTSP message (a Msg); null at EOF. */
        Object next() throws IOException {
            int c = in.read();
            if (c < 0) return null;
            if (c == '$') {
                channel = in.readUnsignedByte();
                byte[] p = new byte[in.readUnsignedShort()];
                in.readFully(p);
                return p;
            }
            Msg m = new Msg();
            m.line = (char) c + line();
            for (String l; !(l = line()).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) m.headers.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
            }
            byte[] b = new byte[Integer.parseInt(m.headers.getOrDefault("content-length", "0"))];
            in.readFully(b);
            m.body = new String(b, StandardCharsets.UTF_8);
            return m;
        }

        private String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new EOFException();
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {}
        }
    }

    /** The picture's {width, height} after cropping, or null when sps can't be read. */
    public static int[] h264Size(byte[] sps) {
        if (sps == null || sps.length < 4 || (sps[0] & 0x1f) != 7) return null;
        // Emulation-prevention bytes go: 00 00 03 becomes 00 00.
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        for (int i = 1, zeros = 0; i < sps.length; i++) {
            if (zeros >= 2 && sps[i] == 3) {
                zeros = 0;
            } else {
                zeros = sps[i] == 0 ? zeros + 1 : 0;
                rbsp.write(sps[i]);
            }
        }
        Bits r = new Bits(rbsp.toByteArray());
        try {
            int profile = r.u(8);
            r.u(16); // constraint flags, level
            r.ue(); // id
            int chroma = 1;
            boolean separate = false;
            // The high profiles have chroma format, bit depths and scaling lists.
            if (" 100 110 122 244 44 83 86 118 128 138 139 134 135 ".contains(" " + profile + " ")) {
                chroma = r.ue();
                if (chroma == 3) separate = r.u(1) == 1;
                r.ue();
                r.ue();
                r.u(1);
                if (r.u(1) == 1) {
                    // 6 4x4 and 2 (6 for 4:4:4) 8x8 lists, each present or not.
                    for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                        if (r.u(1) == 0) continue;
                        for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
                            if (next != 0) next = (last + r.se() + 256) % 256;
                            if (next != 0) last = next;
                        }
                    }
                }
            }
            r.ue(); // log2_max_frame_num_minus4
            int poc = r.ue();
            if (poc == 0) {
                r.ue();
            } else if (poc == 1) {
                r.u(1);
                r.se();
                r.se();
                for (int n = r.ue(); n > 0; n--) r.se();
            }
            r.ue(); // max_num_ref_frames
            r.u(1);
            int w = (r.ue() + 1) * 16;
            int h = (r.ue() + 1) * 16;
            int frameMbsOnly = r.u(1);
            if (frameMbsOnly == 0) {
                // Map units are macroblock pairs.
                r.u(1);
                h *= 2;
            }
            r.u(1);
            if (r.u(1) == 1) {
                // Crop units are chroma samples (luma without chroma), doubled for fields.
                int cx = 1;
                int cy = 2 - frameMbsOnly;
                if (!separate && chroma != 0) {
                    cx = chroma == 3 ? 1 : 2;
                    cy *= chroma == 1 ? 2 : 1;
                }
                w -= (r.ue() + r.ue()) * cx;
                h -= (r.ue() + r.ue()) * cy;
            }
            return w > 0 && h > 0 ? new int[]{w, h} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reading past the end throws. */
    private static final class Bits {
        private final byte[] b;
        private int pos;

        Bits(byte[] b) {
            this.b = b;
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) v = v << 1 | (b[pos >> 3] >> (7 - (pos & 7))) & 1;
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                if (++zeros > 30) throw new IllegalStateException();
            }
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
