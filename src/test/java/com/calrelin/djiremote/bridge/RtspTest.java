package com.calrelin.djiremote.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrelin.djiremote.StandIn;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class RtspTest {
    /** x264, High profile, 1920x1088 cropped to 1080. */
    static final byte[] SPS = Rtp.hex("67640028acd940780227e5c044000003000400000300f03c60c658");
    static final byte[] PPS = Rtp.hex("68ebe3cb22c0");
    static final byte[] ASC = {0x11, (byte) 0x90}; // AAC LC, 48 kHz, stereo

    /**
     * Null in tests that start no server; stopServer skips it then.
     */
    private StandIn server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Records what a reader hands over, one line per call. */
    static final class Rec implements RtspReader.Listener {
        /**
         * The reader's thread adds lines while the test thread reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        public void onVideoParams(byte[] sps, byte[] pps) {
            calls.add("params " + sum(List.of(sps, pps)));
        }
        public void onVideoAu(List<byte[]> nals, long pts, boolean key) {
            calls.add("video " + pts + " " + key + " " + sum(nals));
        }
        public void onAudioConfig(byte[] asc, int rate, int ch) {
            calls.add("config " + Arrays.toString(asc) + " " + rate + " " + ch);
        }
        public void onAudioAu(byte[] au, long pts) {
            calls.add("audio " + pts + " " + sum(List.of(au)));
        }
    }

    static String sum(List<byte[]> nals) {
        StringBuilder sb = new StringBuilder();
        // A 300-byte array becomes "300#h " with h its hash; arrays stay in order, so a reordering
        // changes the string.
        for (byte[] n : nals) sb.append(n.length).append('#').append(Arrays.hashCode(n)).append(' ');
        return sb.toString();
    }

    static byte[] nal(int header, int size) {
        byte[] b = new byte[size];
        // The fill depends on the size, so arrays of different sizes differ beyond their length.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + size);
        b[0] = (byte) header;
        return b;
    }

    @Test
    public void publishedStreamIsReadBackWholeThroughTheStandIn() throws Exception {
        int port = StandIn.freePort();
        server = new StandIn("stubs/MediaServer.java", String.valueOf(port));
        LinkedBlockingQueue<String> out = server.getLines();
        // The first line the server prints says it is listening.
        assertTrue(out.poll(60, TimeUnit.SECONDS).startsWith("rtsp: listening"));

        Rec rec = new Rec();
        try {
            // Nothing is published yet, so DESCRIBE gets 404 and run throws with it in the
            // message.
            new RtspReader("127.0.0.1", port, "live/cam", rec).run();
            fail("nothing published yet");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }

        RtspPublisher pub = new RtspPublisher("127.0.0.1", port, "live/cam", false,
                List.of(SPS, PPS), ASC, 48000, 2);
        assertEquals("publisher started: live/cam", out.poll(10, TimeUnit.SECONDS));
        RtspReader reader = new RtspReader("127.0.0.1", port, "live/cam", rec);
        Thread t = new Thread(() -> {
            try {
                reader.run();
            } catch (Exception e) {
                rec.calls.add("error " + e);
            }
        });
        t.start();
        // The server adds the reader only after its PLAY reply, so the test waits for that before
        // sending anything.
        assertEquals("reader started: live/cam", out.poll(10, TimeUnit.SECONDS));

        List<List<byte[]>> aus = List.of(List.of(SPS, PPS, nal(0x65, 5000)),
                List.of(nal(0x41, 700), nal(0x01, 30)), List.of(nal(0x41, 1401)));
        byte[] small = nal(0x21, 300), large = nal(0x21, 1500);
        // Video times 1,000,000, 1,040,000 and 1,080,000 come back as 0, 40000 and 80000.
        for (int i = 0; i < aus.size(); i++) pub.sendVideo(aus.get(i), 1_000_000 + 40_000 * i);
        pub.sendAudio(small, 1_000_000);
        pub.sendAudio(large, 1_020_000);
        // Closing the publisher makes the server close its readers, so the reader's run returns.
        pub.close();
        assertTrue(pub.isClosed());
        t.join(10_000);
        assertFalse("reader returns once the publisher is gone", t.isAlive());

        // Parameters and audio config come first, then the three video units with only the first
        // one key, then the two audio units; the ASC bytes print signed, as 17 and -112.
        assertEquals(Arrays.asList(
                "params " + sum(List.of(SPS, PPS)),
                "config [17, -112] 48000 2",
                "video 0 true " + sum(aus.get(0)),
                "video 40000 false " + sum(aus.get(1)),
                "video 80000 false " + sum(aus.get(2)),
                "audio 0 " + sum(List.of(small)),
                "audio 20000 " + sum(List.of(large))), rec.calls);
    }

    @Test
    public void h264SizeReadsCroppedSpsAndRejectsOthers() {
        // Only a whole SPS gives a size; a PPS, an SPS cut to 8 bytes and an empty array give
        // null.
        assertArrayEquals(new int[]{1920, 1080}, Rtp.h264Size(SPS));
        assertNull(Rtp.h264Size(PPS));
        assertNull(Rtp.h264Size(Arrays.copyOf(SPS, 8)));
        assertNull(Rtp.h264Size(new byte[0]));
    }

    @Test
    public void runThrowsWhenNothingListensAndReturnsAfterStop() throws Exception {
        // Nothing listens on this port, so connecting fails and run throws.
        int port = StandIn.freePort();
        try {
            new RtspReader("127.0.0.1", port, "x", new Rec()).run();
            fail("nothing listens");
        } catch (Exception expected) {
        }
        // A socket that accepts but never answers, so the reader sits waiting for a reply.
        try (ServerSocket silent = new ServerSocket(port)) {
            // The accept timeout keeps the test from hanging if the reader never connects.
            silent.setSoTimeout(5000);
            RtspReader r = new RtspReader("127.0.0.1", port, "x", new Rec());
            Exception[] err = new Exception[1];
            Thread t = new Thread(() -> {
                try {
                    r.run();
                } catch (Exception e) {
                    err[0] = e;
                }
            });
            t.start();
            try (Socket s = silent.accept()) {
                // stop while run is blocked: run has to return within 5 seconds and without an
                // exception.
                r.stop();
                t.join(5000);
            }
            assertFalse(t.isAlive());
            assertNull(err[0]);
        }
    }
}
