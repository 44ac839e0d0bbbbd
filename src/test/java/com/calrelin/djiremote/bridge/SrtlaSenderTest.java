/*
 * Runs SrtlaSender against stubs/SrtlaReceiver.java, started as a child java process. start picks
 * two loopback UDP ports, one for the receiver and one where the sender listens for the SRT
 * client; cli plays that client, sending numbered 100-byte data packets to localPort and reading
 * the control replies. Links are sockets handed to addLink, and Lossy is a DatagramSocket that
 * drops chosen data packets to provoke NAKs. The receiver's latest output line is kept in line,
 * which the tests poll with until to see what it received.
 */
package com.calrelin.djiremote.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** SrtlaSender against stubs/SrtlaReceiver.java run as a process. */
public class SrtlaSenderTest {
    /** A link that loses the data packet {@code drop}, or all at -1. */
    static class Lossy extends DatagramSocket {
        /**
         * At -2 nothing is dropped, since -2 is neither -1 nor any sequence number.
         */
        volatile int drop = -2;
        Lossy() throws IOException {}

        @Override
        public void send(DatagramPacket p) throws IOException {
            // Negative means not a data packet, and those always go out.
            int seq = SrtlaSender.dataSeq(p.getData(), p.getLength());
            if (seq < 0 || (drop != -1 && drop != seq)) super.send(p);
        }
    }

    final List<String> log = new CopyOnWriteArrayList<>();
    InetAddress lo;
    int port, localPort;
    Process rx;
    volatile String line;
    SrtlaSender snd;
    DatagramSocket cli;

    /** Stand-in and sender started, these links up. */
    void start(boolean plain, DatagramSocket... links) throws Exception {
        lo = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket a = new DatagramSocket(0, lo);
            DatagramSocket b = new DatagramSocket(0, lo)) {
            // The ports come from sockets that are closed at once, so the receiver and the sender
            // can bind them.
            port = a.getLocalPort();
            localPort = b.getLocalPort();
        }
        receiver(plain);
        snd = new SrtlaSender(lo, port, localPort, plain, log::add);
        snd.start();
        cli = new DatagramSocket(0, lo);
        cli.setSoTimeout(100);
        // Links are named l0, l1 and so on from how many the sender already has.
        for (DatagramSocket l : links) snd.addLink("l" + snd.stats().size(), l);
        // Waits until every link given here is up.
        assertTrue(until(() -> snd.linksUp() == links.length, 5000));
    }

    void receiver(boolean plain) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/SrtlaReceiver.java", "" + port);
        if (plain) pb.command().add("--plain");
        rx = pb.redirectErrorStream(true).start();
        line = null;
        BufferedReader out = rx.inputReader();
        // Drains the receiver's merged output and keeps only its last line, so checks see its
        // latest totals.
        new Thread(() -> out.lines().forEach(l -> line = l)).start();
        // Any output means the receiver is running.
        assertTrue(until(() -> line != null, 30000));
    }

    @After
    public void tearDown() {
        // The receiver is destroyed even when start failed before the sender existed.
        rx.destroy();
        if (snd == null) return;
        snd.stop();
        cli.close();
    }

    static boolean until(BooleanSupplier ok, long ms) throws InterruptedException {
        // Polls every 20 ms: true as soon as ok holds, false once ms have passed.
        for (long end = System.currentTimeMillis() + ms; !ok.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** The SRT client sends seqs from..to-1; the receiver ACKs to. */
    void send(int from, int to) throws Exception {
        for (int seq = from; seq < to; seq++) data(seq);
        // reply returns -1 on the 100 ms timeout, so until keeps polling until an ACK names to.
        assertTrue(until(() -> reply(SrtlaSender.SRT_ACK) == to, 5000));
    }

    void data(int seq) throws IOException {
        // The sequence number fills the first four bytes, big-endian, and the other 96 are zero;
        // ten of these make the receiver's "bytes 1000".
        byte[] b = ByteBuffer.allocate(100).putInt(seq).array();
        cli.send(new DatagramPacket(b, b.length, lo, localPort));
    }

    /** Word 16 of the next control packet of this type to the client, or -1. */
    int reply(int type) {
        byte[] b = new byte[1500];
        DatagramPacket p = new DatagramPacket(b, 1500);
        try {
            do {
                cli.receive(p);
            } while (SrtlaSender.u16(b, 0) != type);
            return SrtlaSender.s32(b, 16);
        } catch (IOException e) {
            return -1;
        }
    }

    int pct(int link) {
        return snd.stats().get(link).windowPct;
    }

    @Test
    public void twoLinksFormOneGroupAndRelayBothWays() throws Exception {
        start(false, new DatagramSocket(), new DatagramSocket());
        // Both links join one group, registered once, and each link logs that it connected.
        assertEquals(1, log.stream().filter(m -> m.contains("group registered")).count());
        assertEquals(2, log.stream().filter(m -> m.endsWith(" connected")).count());
        send(0, 10);
        // The receiver's line lists two addresses in the group, with 10 packets of 100 bytes.
        assertTrue(until(() -> line.matches("group \\[/.+, /.+\\] packets 10 bytes 1000"), 3000));
    }

    @Test
    public void acksAndNaksMoveWindowsAndARepeatedNakIsOneLoss() throws Exception {
        Lossy a = new Lossy(), b = new Lossy();
        start(false, a, b);
        // Six rounds of 100 packets, each waited on until its ACK arrives.
        for (int i = 0; i < 600; i += 100) send(i, i + 100);
        assertTrue(pct(0) > 33 && pct(1) > 33); // from W_DEF, 33 %
        assertEquals(0, snd.lostPackets());

        // 601 is dropped on whichever link carries it.
        a.drop = b.drop = 601; // lost on the link that carries it
        for (int seq = 600; seq < 603; seq++) data(seq);
        int[] naks = {0};
        // Counts NAKs for 601 until three arrive; the sender still reports a single lost packet.
        assertTrue(until(() -> (naks[0] += reply(SrtlaSender.SRT_NAK) == 601 ? 1 : 0) >= 3, 3000));
        assertEquals(1, snd.lostPackets());

        int wa = pct(0), wb = pct(1);
        // From here b drops every data packet it is given.
        b.drop = -1; // b loses all it carries
        long end = System.currentTimeMillis() + 3000;
        // Sends bursts of 20 until b's window falls below its earlier value or 3 seconds pass.
        for (int seq = 603; pct(1) >= wb && System.currentTimeMillis() < end; Thread.sleep(5)) {
            for (int i = 0; i < 20; i++) data(seq++); // bursts: b gets a share
        }
        // b's window shrinks while b stays up, and a's window does not shrink.
        assertTrue(pct(1) < wb && snd.stats().get(1).up);
        assertTrue(pct(0) >= wa);
    }

    @Test
    public void silentLinkGoesDownAfterTimeoutAndRegistersAgain() throws Exception {
        start(false, new DatagramSocket());
        // With the receiver gone the link hears nothing back.
        rx.destroy();
        long t0 = System.currentTimeMillis();
        assertTrue(until(() -> snd.linksUp() == 0 && !snd.stats().get(0).up, 6000));
        // The link goes down only after more than a second of silence.
        assertTrue(System.currentTimeMillis() - t0 > 1000); // not at once
        receiver(false);
        // A new receiver on the same port; the link registers again and data flows.
        assertTrue(until(() -> snd.linksUp() == 1, 8000));
        send(0, 10);
    }

    @Test
    public void plainModeRelaysBothWaysOverOneLink() throws Exception {
        start(true, new DatagramSocket());
        send(0, 10);
        // Sequence 10 is skipped, so the receiver NAKs 10.
        data(11); // 10 missing
        assertTrue(until(() -> reply(SrtlaSender.SRT_NAK) == 10, 3000));
        // 11 packets of 100 bytes: 0 to 9 and 11.
        assertTrue(until(() -> line.equals("plain packets 11 bytes 1100"), 3000));
    }

    @Test
    public void plainModeMovesOffALinkWhoseSendFails() throws Exception {
        DatagramSocket a = new DatagramSocket();
        start(true, a, new DatagramSocket());
        // Sends on a closed socket throw, so the data can only get through on the other link.
        a.close(); // sends on the first link throw
        send(0, 10);
    }
}
