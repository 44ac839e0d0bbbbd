package com.calrelin.djiremote.bridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SRTLA sender.
 *
 *   - ONE local datagram socket (127.0.0.1:localPort). The SRT
 *     client sends to it as if it were a normal SRT peer.
 *   - One DatagramSocket per uplink. Each link registers in the
 *     SRTLA group with the receiver.
 *   - Packets are distributed to the link with the best
 *     score = window / (inFlight+1). SRT ACK/NAK and SRTLA ACKs
 *     adjust each link's in-flight count and window.
 *
 * Plain mode: no packet types, no registration. Every datagram is a
 * verbatim SRT packet relayed over the same link selection.
 */
public final class SrtlaSender implements AbrController.NetStats {

    // ---- protocol constants ----
    static final int T_KEEPALIVE = 0x9000;
    static final int T_ACK = 0x9100;
    static final int T_REG1 = 0x9200;
    static final int T_REG2 = 0x9201;
    static final int T_REG3 = 0x9202;
    static final int T_REG_ERR = 0x9210;
    static final int T_REG_NGP = 0x9211;
    static final int T_REG_NAK = 0x9212;
    static final int SRT_ACK = 0x8002;
    static final int SRT_NAK = 0x8003;

    static final int MTU = 1500;
    static final int LOG_SZ = 256;
    static final int ID_LEN = 256;
    static final int IDLE_MS = 1000;
    static final int LINK_TIMEOUT_MS = 4000;
    static final int REG_TIMEOUT_MS = 4000;

    // per-link congestion window parameters (window is scaled by W_MULT)
    static final int W_MIN = 1;
    static final int W_DEF = 20;
    static final int W_MAX = 60;
    static final int W_INCR = 30;
    static final int W_DECR = 100;
    static final int W_MULT = 1000;

    public interface Log {
        void log(String msg);
    }

    /** Snapshot of one uplink for the UI. */
    public static final class LinkStat {
        public final String name;
        public final boolean up;
        public final int windowPct;
        public final int inFlight;
        public final long bytesSent;

        LinkStat(String name, boolean up, int windowPct, int inFlight, long bytesSent) {
            this.name = name;
            this.up = up;
            this.windowPct = windowPct;
            this.inFlight = inFlight;
            this.bytesSent = bytesSent;
        }
    }

    public static final class Link {
        public final String name;
        final DatagramSocket sock;
        volatile boolean registered;
        volatile boolean closed;
        volatile long lastRcvd; // since_epoch millis
        volatile long lastSent;
        volatile long bytesSent;
        int window = W_DEF * W_MULT;
        int inFlight;
        final int[] pktLog = new int[LOG_SZ];
        int logIdx;
        Thread thread;

        Link(String name, DatagramSocket sock) {
            this.name = name;
            this.sock = sock;
            // -1 marks an empty slot; data seqs are never negative.
            Arrays.fill(pktLog, -1);
        }

        /**
         * A lastRcvd of 0 always counts as timed out.
         */
        boolean timedOut(long now) {
            return lastRcvd + LINK_TIMEOUT_MS < now;
        }
    }

    private final InetSocketAddress server;
    private final DatagramSocket local;
    private final List<Link> links = new ArrayList<>();
    private final byte[] groupId = new byte[ID_LEN];
    private final Log log;
    private final boolean plain;

    private Thread localThread;
    private volatile boolean running = true;
    private Link pendingReg1;
    private long regTimeout;
    private volatile SocketAddress srtClient; // learned from SRT packets
    private boolean everConnected;
    private long lastNoLinkLog;

    // ---- stats (thread-safe) ----
    private volatile long dataPkts;
    private volatile long lostPkts; // weighted NAK receipts
    private volatile int rttUs = -1;
    // repeat-NAK weighting (under the monitor): first sighting +1,
    // second +3, third and later 0. The cap is a defensive bound.
    private final LinkedHashMap<Integer, Integer> nakSeen =
        new LinkedHashMap<Integer, Integer>(4096, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Integer> e) {
                return size() > 8192;
            }
        };

    @Override
    public long dataPackets() {
        return dataPkts;
    }

    /** Weighted NAK receipts scaled down by 4. */
    @Override
    public long lostPackets() {
        // Undoes the 4-per-repeated-NAK weighting from nakCount.
        return lostPkts / 4L;
    }

    @Override
    public int rttMicros() {
        return rttUs;
    }

    @Override
    public synchronized int linksUp() {
        int n = 0;
        long now = System.currentTimeMillis();
        for (Link l : links) {
            if (l.registered && (plain || !l.timedOut(now))) n++;
        }
        return n;
    }

    public SrtlaSender(InetAddress server, int port, int localPort, Log log)
        throws IOException {
        this(server, port, localPort, false, log);
    }

    public SrtlaSender(
        InetAddress server, int port, int localPort, boolean plain, Log log
    ) throws IOException {
        this.plain = plain;
        this.server = new InetSocketAddress(server, port);
        // loopback only — no SRT client from the LAN
        local = new DatagramSocket(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort)
        );
        // A short timeout lets the loop notice stop and run housekeeping.
        local.setSoTimeout(200);
        this.log = log;
        // Random id; only the first half is checked in the REG2 reply.
        new SecureRandom().nextBytes(groupId);
    }

    public void start() {
        localThread = new Thread(this::localLoop, "srtla-local");
        localThread.start();
        log.log(
            (plain ? "srt proxy: sending to " : "srtla: sending to ")
                + server.getAddress().getHostAddress() + ":" + server.getPort()
        );
    }

    public void stop() {
        running = false;
        // Closing the socket unblocks a pending receive so the local thread exits.
        local.close();
        synchronized (this) {
            for (Link l : links) closeLink(l);
            links.clear();
        }
    }

    /**
     * Register an uplink. The socket should already be bound to the
     * source network.
     */
    public void addLink(String name, DatagramSocket sock) {
        try {
            // A 1 s receive timeout lets linkLoop notice close or stop.
            sock.setSoTimeout(1000);
            sock.setSendBufferSize(4 * 1024 * 1024);
        } catch (IOException ignored) {
        }
        Link l = new Link(name, sock);
        if (plain) {
            l.registered = true; // no registration — usable at once
            l.lastRcvd = System.currentTimeMillis();
        }
        synchronized (this) {
            // Replaces a link of the same name, closing its socket first.
            removeLink(name); // a path recreate may reuse a name
            links.add(l);
        }
        l.thread = new Thread(() -> linkLoop(l), "srtla-" + name);
        l.thread.start();
        log.log("srtla: link " + name + " added");
        if (!plain) {
            // join the group right away unless a group REG1 is pending
            synchronized (this) {
                // Joins with the current group id. If a REG1 is pending, the REG2 broadcast after
                // it covers this link.
                if (pendingReg1 == null) sendReg(l, T_REG2);
            }
        }
    }

    public synchronized void removeLink(String name) {
        for (int i = 0; i < links.size(); i++) {
            Link l = links.get(i);
            if (l.name.equals(name)) {
                links.remove(i);
                if (pendingReg1 == l) pendingReg1 = null;
                closeLink(l);
                log.log("srtla: link " + name + " removed");
                return;
            }
        }
    }

    public synchronized List<LinkStat> stats() {
        long now = System.currentTimeMillis();
        List<LinkStat> out = new ArrayList<>();
        for (Link l : links) {
            // Percent of the max window: 20000 * 100 / 60000 = 33.
            out.add(new LinkStat(
                l.name, l.registered && !l.timedOut(now),
                l.window * 100 / (W_MAX * W_MULT), l.inFlight, l.bytesSent
            ));
        }
        return out;
    }

    private void closeLink(Link l) {
        l.closed = true;
        l.sock.close();
    }

    // ---------------------------------------------------------------
    // local (SRT app side) → network
    // ---------------------------------------------------------------

    private void localLoop() {
        byte[] buf = new byte[MTU];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        long lastHousekeeping = 0;
        while (running) {
            try {
                p.setLength(buf.length);
                local.receive(p);
                // Replies always go to the most recent local sender.
                srtClient = p.getSocketAddress();
                forwardToLinks(buf, p.getLength());
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (running) log.log("srtla: local socket error " + e.getMessage());
            }
            long now = System.currentTimeMillis();
            // Checked after every receive or 200 ms timeout, so housekeeping runs about once a
            // second even under load.
            if (now - lastHousekeeping >= IDLE_MS) {
                lastHousekeeping = now;
                housekeeping(now);
            }
        }
    }

    private void forwardToLinks(byte[] data, int len) {
        Link chosen;
        long now = System.currentTimeMillis();
        synchronized (this) {
            chosen = null;
            // Starting below zero means a usable link scoring 0 is still chosen.
            int best = -1;
            for (Link l : links) {
                if (l.registered && (plain || !l.timedOut(now))) {
                    // Score is window per in-flight packet plus one. A link with window 60000 and
                    // 19 in flight scores 3000, while one with window 20000 and 4 in flight scores
                    // 4000 and wins. Ties go to the earlier link, since the comparison is strict.
                    // In plain mode a link whose send failed scores 0, so any other link wins.
                    int score = plain && l.lastRcvd == 0 ? 0 : l.window / (l.inFlight + 1);
                    if (score > best) {
                        best = score;
                        chosen = l;
                    }
                }
            }
            if (chosen == null) {
                if (now - lastNoLinkLog > 5000) {
                    lastNoLinkLog = now;
                    log.log("srtla: no connected link - dropping until one is up");
                }
                return; // no usable link — drop the packet
            }
            chosen.lastSent = now;
            int seq = dataSeq(data, len);
            // Data packets are counted in both modes. Only SRTLA mode logs them for the window.
            if (seq >= 0) dataPkts++;
            // only track in-flight for data packets
            if (seq >= 0 && !plain) {
                // Ring of the last LOG_SZ data seqs sent on this link. Overwriting an old entry
                // leaves inFlight unchanged; srtAck later recounts it from the log.
                chosen.pktLog[chosen.logIdx] = seq;
                chosen.logIdx = (chosen.logIdx + 1) % LOG_SZ;
                chosen.inFlight++;
            }
        }
        // Sent outside the lock so a slow send never stalls the link threads. bytesSent is written
        // only from this thread.
        try {
            chosen.sock.send(new DatagramPacket(data, len, server));
            chosen.bytesSent += len;
        } catch (IOException e) {
            // disable until it recovers in housekeeping
            synchronized (this) {
                // A zero lastRcvd makes timedOut true, so SRTLA mode skips the link until the
                // receiver answers again, and plain mode prefers any other link.
                chosen.lastRcvd = 0;
            }
            log.log("srtla: " + chosen.name + " send failed (" + e.getMessage()
                + ") - link disabled until it recovers");
        }
    }

    // ---------------------------------------------------------------
    // network → local (SRT app side) + control handling
    // ---------------------------------------------------------------

    private void linkLoop(Link l) {
        byte[] buf = new byte[MTU];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (running && !l.closed) {
            try {
                p.setLength(buf.length);
                l.sock.receive(p);
                // Only the sender's address is compared, not its port.
                if (!p.getAddress().equals(server.getAddress())) continue;
                handleFromServer(l, buf, p.getLength());
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                // A closed socket ends the loop. Other errors retry after 200 ms.
                if (!running || l.closed) break;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    private void handleFromServer(Link l, byte[] buf, int len) {
        if (len < 2) return;
        int type = u16(buf, 0);

        if (plain) {
            // pure SRT in, pure SRT out — no srtla bookkeeping
            long now = System.currentTimeMillis();
            l.lastRcvd = now;
            // RTT needs bytes 20..23 of the ACK.
            if (type == SRT_ACK && len >= 24) {
                rttUs = s32(buf, 20);
            } else if (type == SRT_NAK) {
                synchronized (this) {
                    lostPkts += nakCount(buf, len);
                }
            }
            SocketAddress cli = srtClient;
            if (cli != null) {
                try {
                    local.send(new DatagramPacket(buf, len, cli));
                } catch (IOException ignored) {
                }
            }
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (this) {
            if (type == T_REG_NGP) {
                // group pending — start one registration, only when no
                // link is already up and no REG1 is in flight
                if (activeLinks(now) == 0 && pendingReg1 == null
                    && now > regTimeout && sendReg(l, T_REG1)) {
                    pendingReg1 = l;
                    regTimeout = now + REG_TIMEOUT_MS;
                }
                return;
            }
            if (type == T_REG2) {
                // group confirmed via this link → register the rest
                if (pendingReg1 == l && len >= 2 + ID_LEN) {
                    // only our half of the id must match; the rest is
                    // taken from the receiver's reply
                    for (int i = 0; i < ID_LEN / 2; i++) {
                        if (buf[2 + i] != groupId[i]) {
                            log.log("srtla: REG2 id mismatch");
                            return;
                        }
                    }
                    System.arraycopy(buf, 2, groupId, 0, ID_LEN);
                    log.log("srtla: group registered via " + l.name);
                    // Includes the link that carried REG2. Each link becomes registered only when
                    // its own REG3 arrives.
                    for (Link o : links) sendReg(o, T_REG2);
                    pendingReg1 = null;
                    // Holds off a fresh REG1 from a NGP reply for REG_TIMEOUT_MS.
                    regTimeout = now + REG_TIMEOUT_MS;
                }
                return;
            }
            if (type == T_REG_ERR || type == T_REG_NAK) {
                // definitive rejection — log only
                log.log("srtla: receiver rejected registration ("
                    + Integer.toHexString(type) + ") on " + l.name);
                return;
            }

            // Reached only by packets past the registration replies above, so NGP, REG2, ERR and
            // NAK replies never refresh liveness.
            l.lastRcvd = now;
            switch (type) {
            case T_REG3:
                if (!l.registered) log.log("srtla: link " + l.name + " connected");
                l.registered = true;
                everConnected = true;
                return;
            case SRT_ACK:
                // The ack seq sits at offset 16, so 20 bytes are needed. RTT at offset 20 needs
                // 24.
                if (len >= 20) {
                    int ackSeq = s32(buf, 16);
                    // SRT acks are cumulative, so every link is recounted, not only the one that
                    // carried the ack.
                    for (Link o : links) srtAck(o, ackSeq);
                }
                if (len >= 24) rttUs = s32(buf, 20);
                break;
            case T_ACK: {
                // srtla ack list — credit the link that carried each seq
                int p = 4;
                while (p + 4 <= len) {
                    srtlaAck(s32(buf, p));
                    p += 4;
                }
                return;
            }
            case SRT_NAK: {
                lostPkts += nakCount(buf, len);
                int p = 16;
                while (p + 4 <= len) {
                    int nak = s32(buf, p);
                    // A set high bit marks a range start, and it only counts as one when the end
                    // word is present.
                    if ((nak & 0x80000000) != 0 && p + 8 <= len) {
                        // range form: u32 a | 1<<31, u32 b — expand
                        // to every seq
                        int a = nak & 0x7fffffff;
                        int b = s32(buf, p + 4);
                        // At most 4096 seqs per range. A range with b below a expands to nothing.
                        for (int s = a; s <= b && s - a < 4096; s++) {
                            handleNak(s);
                        }
                        // The range form takes two words; this skips the end word, and the step
                        // below skips the start word.
                        p += 4; // skip the second word
                    } else {
                        handleNak(nak);
                    }
                    p += 4;
                }
                break;
            }
            case T_KEEPALIVE:
                return; // receiver keepalive: not forwarded
            default:
                break;
            }
        }
        // SRT packets (including ACK/NAK) → app
        SocketAddress cli = srtClient;
        if (cli != null) {
            try {
                local.send(new DatagramPacket(buf, len, cli));
            } catch (IOException ignored) {
            }
        }
    }

    private void srtlaAck(int ack) {
        boolean found = false;
        for (Link l : links) {
            if (!found) {
                // Searches newest to oldest. logIdx is the next write slot, so i = 1..LOG_SZ
                // visits each slot exactly once.
                for (int i = 1; i <= LOG_SZ; i++) {
                    int idx = Math.floorMod(l.logIdx - i, LOG_SZ);
                    if (l.pktLog[idx] == ack) {
                        if (l.inFlight > 0) l.inFlight--;
                        l.pktLog[idx] = -1;
                        // extra growth while in-flight exceeds the
                        // window measured in packets
                        if (l.inFlight * W_MULT > l.window) l.window += W_INCR - 1;
                        found = true;
                        break;
                    }
                }
            }
            // Every link that has heard from the receiver grows by 1 per SRTLA ack, capped at
            // W_MAX * W_MULT = 60000.
            if (l.lastRcvd != 0) l.window = Math.min(l.window + 1, W_MAX * W_MULT);
        }
    }

    private void handleNak(int seq) {
        // find the link that carried this seq and shrink its window
        for (Link l : links) {
            for (int i = 1; i <= LOG_SZ; i++) {
                int idx = Math.floorMod(l.logIdx - i, LOG_SZ);
                if (l.pktLog[idx] == seq) {
                    l.pktLog[idx] = -1;
                    // Each NAK costs 100 of the scaled window, which never drops below 1000 (one
                    // packet).
                    l.window = Math.max(l.window - W_DECR, W_MIN * W_MULT);
                    return;
                }
            }
        }
    }

    private static void srtAck(Link l, int ackSeq) {
        int inFlight = 0;
        for (int i = 0; i < LOG_SZ; i++) {
            if (l.pktLog[i] < 0) continue;
            // Every logged seq below the cumulative ack is cleared. The rest are counted, so
            // inFlight is rebuilt from the log and never drifts.
            if (l.pktLog[i] < ackSeq) {
                l.pktLog[i] = -1;
            } else {
                inFlight++;
            }
        }
        l.inFlight = inFlight;
    }

    // ---------------------------------------------------------------
    // housekeeping (~1 Hz): keepalives, registrations
    // ---------------------------------------------------------------

    private int activeLinks(long now) {
        int n = 0;
        for (Link l : links) if (!l.timedOut(now)) n++;
        return n;
    }

    /** Weighted count of the seqs in an SRT_NAK payload for loss stats. */
    private synchronized int nakCount(byte[] buf, int len) {
        int added = 0;
        int p = 16;
        while (p + 4 <= len) {
            int nak = s32(buf, p);
            // A seq NAKed once adds 1 and a second time adds 3. The total of 4 becomes 1 after
            // lostPackets divides by 4, so a repeated NAK reads as one loss.
            int first = nak & 0x7fffffff, last = first;
            if ((nak & 0x80000000) != 0 && p + 8 <= len) {
                last = s32(buf, p + 4);
                p += 4;
            }
            for (int s = first; s <= last && s - first < 4096; s++) {
                // 1st sighting +1, 2nd +3, later 0
                Integer n = nakSeen.get(s);
                nakSeen.put(s, n == null ? 1 : n + 1);
                if (n == null) added += 1;
                else if (n == 1) added += 3;
            }
            p += 4;
        }
        return added;
    }

    private synchronized void housekeeping(long now) {
        if (plain) return; // plain mode: no srtla state
        // An unanswered REG1 expires, so another link may try REG1 after a NGP reply.
        if (pendingReg1 != null && now > regTimeout) {
            pendingReg1 = null; // allow another link to try REG1
        }
        // registration policy: timed-out links rejoin the group with
        // REG2 when no REG1 is pending; the link with the pending REG1
        // retries it
        int up = 0;
        for (Link l : links) {
            if (l.timedOut(now)) {
                // lastRcvd > 0 means the link was live, so this reset runs once per loss. It
                // restarts at the minimum window, not the default.
                if (l.lastRcvd > 0) {
                    // was connected, now gone: clean slate, re-sync
                    log.log("srtla: link " + l.name + " lost - reconnecting");
                    l.lastRcvd = 0;
                    l.lastSent = 0;
                    l.registered = false;
                    l.window = W_MIN * W_MULT;
                    l.inFlight = 0;
                    Arrays.fill(l.pktLog, -1);
                }
                // Timed-out links keep sending REG2 every pass until REG3 arrives.
                if (pendingReg1 == null) {
                    sendReg(l, T_REG2);
                } else if (pendingReg1 == l) {
                    sendReg(l, T_REG1); // our earlier Reg1 went unanswered
                }
            } else {
                up++;
                // Keepalive only after IDLE_MS without sending anything on this link.
                if (l.lastSent + IDLE_MS < now) {
                    // idle link: send a keepalive
                    l.lastSent = now;
                    // Type as two big-endian bytes, with no payload.
                    sendRaw(l, new byte[]{(byte) (T_KEEPALIVE >> 8), (byte) T_KEEPALIVE});
                }
            }
        }
        if (up == 0 && everConnected && !links.isEmpty()
            && now - lastNoLinkLog > 5000) {
            lastNoLinkLog = now;
            log.log("srtla: all links down - retrying");
        }
    }

    // ---------------------------------------------------------------
    // wire helpers
    // ---------------------------------------------------------------

    private boolean sendReg(Link l, int type) {
        byte[] buf = new byte[2 + ID_LEN];
        buf[0] = (byte) (type >> 8);
        buf[1] = (byte) type;
        System.arraycopy(groupId, 0, buf, 2, ID_LEN);
        return sendRaw(l, buf);
    }

    private boolean sendRaw(Link l, byte[] buf) {
        try {
            l.sock.send(new DatagramPacket(buf, buf.length, server));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Big-endian, as on the wire.
     */
    static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static int s32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24)
            | ((b[off + 1] & 0xff) << 16)
            | ((b[off + 2] & 0xff) << 8)
            | (b[off + 3] & 0xff);
    }

    /**
     * SRT data-packet sequence number (high bit clear), or -1 for SRT
     * control packets. SRTLA only tracks data packets for the window.
     */
    static int dataSeq(byte[] b, int len) {
        if (len < 4) return -1;
        int s = s32(b, 0);
        // A clear high bit marks an SRT data packet; control packets return -1.
        return (s & 0x80000000) == 0 ? s : -1;
    }
}
