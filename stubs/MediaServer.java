/*
 * Stands in for the phone's bundled media server, for tests and for trying the app by hand:
 *   java stubs/MediaServer.java [PORT]     RTSP only
 *   java stubs/MediaServer.java CONFIG     as the bridge runs it (stubs/libmediamtx.so CONFIG)
 *
 * RTSP 1.0 on 127.0.0.1 (port 8554 unless told otherwise), RTP interleaved over TCP only. Each
 * path takes one publisher (ANNOUNCE, SETUP, RECORD), whose packets go to every reader of the path
 * (DESCRIBE gives the publisher's SDP, or 404; SETUP; PLAY). Readers are disconnected with their
 * publisher. With the config that BridgeService writes, it also takes rtspAddress, answers the
 * control API's GET /v3/paths/get/PATH on apiAddress, and sends the packets of the path that has
 * srtOut to that SRT target as SRT data packets. RTMP is not served: a stream published over
 * RTSP to live/cam stands in for the camera.
 */

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import com.sun.net.httpserver.HttpServer;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class MediaServer {

    /** The publisher of each path, from its ANNOUNCE until it disconnects. */
    static final Map<String, Rtsp> publishers = new ConcurrentHashMap<>();
    /** The SRT output of each path that has one. */
    static final Map<String, SrtOut> outputs = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = 8554;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
        } else if (args.length > 0) {
            // The few keys of the config that matter here; paths are the keys indented by two.
            String path = null;
            for (String l : Files.readAllLines(Paths.get(args[0]))) {
                String t = l.trim();
                String value = t.substring(t.indexOf(':') + 1).trim();
                if (t.startsWith("rtspAddress:")) {
                    port = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
                } else if (t.startsWith("apiAddress:")) {
                    api(Integer.parseInt(value.substring(value.lastIndexOf(':') + 1)));
                } else if (l.startsWith("  ") && !l.startsWith("   ") && t.endsWith(":")) {
                    path = t.substring(0, t.length() - 1);
                } else if (t.startsWith("srtOut:") && path != null) {
                    outputs.put(path, new SrtOut(URI.create(value)));
                    log("srt: " + path + " goes to " + value);
                }
            }
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("rtsp: listening on 127.0.0.1:" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> new Rtsp(s).run()).start();
        }
    }

    /** The control API: a path's state while it has a publisher, else 404. */
    static void api(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v3/paths/get/", x -> {
            Rtsp pub = publishers.get(x.getRequestURI().getPath().substring("/v3/paths/get/".length()));
            byte[] b = (pub == null ? "{\"error\":\"path not found\"}"
                    : "{\"name\":\"" + pub.path + "\",\"ready\":" + pub.recording
                    + ",\"bytesReceived\":" + pub.bytes + "}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(pub == null ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        log("api: listening on 127.0.0.1:" + port);
    }

    /**
     * Sends a path's interleaved packets, as they came, to an SRT target in SRT data packets:
     * 16-byte header (rising sequence number, solo-packet message number, microsecond timestamp,
     * socket id 0) and at most 1316 bytes of payload. Replies from the target are not read.
     */
    static final class SrtOut {
        final DatagramSocket socket;
        final SocketAddress target;
        final long t0 = System.nanoTime();
        int seq;

        SrtOut(URI uri) throws IOException {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            target = new InetSocketAddress(uri.getHost(), uri.getPort());
        }

        synchronized void send(byte[] head, byte[] p) {
            byte[] all = ByteBuffer.allocate(head.length + p.length).put(head).put(p).array();
            for (int off = 0; off < all.length; off += 1316) {
                int n = Math.min(1316, all.length - off);
                ByteBuffer b = ByteBuffer.allocate(16 + n).putInt(seq & 0x7fffffff)
                        .putInt(0xc0000000 | (seq & 0x3ffffff)).putInt((int) ((System.nanoTime() - t0) / 1000))
                        .putInt(0).put(all, off, n);
                seq++;
                try {
                    socket.send(new DatagramPacket(b.array(), b.capacity(), target));
                } catch (IOException ignored) {}
            }
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** One RTSP connection: a publisher, a reader, or neither yet. */
    static final class Rtsp {
        final Socket socket;
        final String session = Long.toHexString(System.nanoTime());
        String path;
        String sdp;
        boolean publisher;
        boolean recording;
        boolean closed;
        /** Publisher: bytes received in its interleaved packets. */
        volatile long bytes;
        /** Publisher: the track control of each interleaved channel. */
        final String[] controls = new String[256];
        /** Reader: the interleaved channel of each track control. */
        final Map<String, Integer> channels = new HashMap<>();
        /** Publisher: its readers. Reader: the publisher it plays. */
        final List<Rtsp> readers = new CopyOnWriteArrayList<>();
        Rtsp source;
        DataInputStream in;
        OutputStream out;

        Rtsp(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                for (int c; (c = in.read()) >= 0; ) {
                    if (c == '$') {
                        int ch = in.readUnsignedByte();
                        byte[] p = new byte[in.readUnsignedShort()];
                        in.readFully(p);
                        bytes += 4 + p.length;
                        if (recording) relay(ch, p);
                    } else {
                        request((char) c + line());
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void request(String first) throws IOException {
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = line()).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
            in.readFully(body);
            String[] parts = first.split(" ");
            String url = parts.length > 1 ? parts[1] : "";
            String p = url.replaceFirst("^rtsp://[^/]*/?", "").replaceFirst("/$", "");
            String status = "200 OK";
            String extra = "";
            byte[] reply = new byte[0];
            Rtsp pub = publishers.get(p);
            switch (parts[0]) {
                case "OPTIONS":
                    extra = "Public: OPTIONS, DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, TEARDOWN\r\n";
                    break;
                case "ANNOUNCE":
                    if (path != null || publishers.putIfAbsent(p, this) != null) {
                        status = "403 Forbidden";
                    } else {
                        path = p;
                        publisher = true;
                        sdp = new String(body, StandardCharsets.UTF_8);
                    }
                    break;
                case "DESCRIBE":
                    if (pub == null) {
                        status = "404 Not Found";
                    } else {
                        path = p;
                        extra = "Content-Base: " + url.replaceFirst("/$", "") + "/\r\n"
                                + "Content-Type: application/sdp\r\n";
                        reply = pub.sdp.getBytes(StandardCharsets.UTF_8);
                    }
                    break;
                case "SETUP":
                    String transport = h.getOrDefault("transport", "");
                    Matcher m = Pattern.compile("interleaved=(\\d+)-(\\d+)").matcher(transport);
                    if (path == null || !p.startsWith(path) || !m.find()) {
                        status = "461 Unsupported Transport";
                        break;
                    }
                    // Tracks are matched by their control, the URL's part after the path.
                    String control = p.substring(path.length()).replaceFirst("^/", "");
                    int rtp = Integer.parseInt(m.group(1)) & 0xff;
                    int rtcp = Integer.parseInt(m.group(2)) & 0xff;
                    if (publisher) {
                        controls[rtp] = control;
                        controls[rtcp] = control + " rtcp";
                    } else {
                        channels.put(control, rtp);
                        channels.put(control + " rtcp", rtcp);
                    }
                    extra = "Transport: " + transport + "\r\n";
                    break;
                case "RECORD":
                    if (publisher && !recording) {
                        recording = true;
                        log("publisher started: " + path);
                    }
                    break;
                case "PLAY":
                    pub = path != null ? publishers.get(path) : null;
                    if (publisher || pub == null) status = "404 Not Found";
                    break;
                case "TEARDOWN":
                case "GET_PARAMETER":
                    break;
                default:
                    status = "501 Not Implemented";
            }
            send(("RTSP/1.0 " + status + "\r\nCSeq: " + h.getOrDefault("cseq", "0") + "\r\nSession: "
                    + session + "\r\n" + extra + "Content-Length: " + reply.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8), reply);
            if (parts[0].equals("TEARDOWN")) {
                close();
            } else if (parts[0].equals("PLAY") && status.startsWith("200") && source == null) {
                // Added after the reply, so that no packet comes before it.
                synchronized (pub) {
                    if (!pub.closed) {
                        source = pub;
                        pub.readers.add(this);
                    }
                }
                if (source == null) close();
                else log("reader started: " + path);
            }
        }

        /** Sends a publisher's packet on to each reader that set up its track. */
        void relay(int ch, byte[] p) {
            String control = controls[ch];
            if (control == null) return;
            SrtOut srt = outputs.get(path);
            if (srt != null) srt.send(new byte[]{'$', (byte) ch, (byte) (p.length >> 8), (byte) p.length}, p);
            for (Rtsp r : readers) {
                Integer rc = r.channels.get(control);
                if (rc == null) continue;
                try {
                    r.send(new byte[]{'$', rc.byteValue(), (byte) (p.length >> 8), (byte) p.length}, p);
                } catch (IOException e) {
                    r.close();
                }
            }
        }

        void send(byte[] a, byte[] b) throws IOException {
            synchronized (out) {
                out.write(a);
                out.write(b);
                out.flush();
            }
        }

        String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new IOException("connection closed");
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }

        void close() {
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            try {
                socket.close();
            } catch (IOException ignored) {}
            if (publisher) {
                publishers.remove(path, this);
                if (recording) log("publisher stopped: " + path);
                for (Rtsp r : readers) r.close();
            } else if (source != null) {
                source.readers.remove(this);
                log("reader stopped: " + path);
            }
        }
    }
}
