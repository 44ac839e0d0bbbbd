/*
 * Stands in for the relay box (an SRTLA receiver in front of an SRT listener) for tests and for
 * trying the app by hand. Listens on UDP 127.0.0.1:PORT:
 *
 *   java stubs/SrtlaReceiver.java PORT           SRTLA: links register into one group
 *   java stubs/SrtlaReceiver.java PORT --plain   plain SRT from any address
 *
 * It answers registrations and keepalives, SRTLA-acks each data packet on the link that carried
 * it and, as the SRT listener, sends an SRT ACK every 10 ms when data came and a NAK for each
 * sequence gap, repeated twice 50 ms apart unless the packet shows up. It does no SRT handshake
 * and delivers nothing. Once a second it prints the group's addresses (or "plain"), packets and
 * bytes received.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SrtlaReceiver {
    static final int ID_LEN = 256;
    static final long START = System.nanoTime();

    static DatagramSocket sock;
    static boolean plain;
    static byte[] group; // id of the one group, made by the last REG1
    static final Set<SocketAddress> members = new LinkedHashSet<>();
    static SocketAddress last; // most recent source of an SRT packet: ACKs and NAKs go there
    static int next = -1; // next expected data seq, -1 before the first
    static boolean fresh; // something to ACK
    // lost seq -> NAKs sent, oldest first
    static final Map<Integer, Integer> lost = new LinkedHashMap<>();
    static int ticks, ackNo, rttUs = 100_000;
    static long ackSentUs, pkts, bytes;

    public static void main(String[] args) throws IOException {
        plain = args.length > 1 && args[1].equals("--plain");
        sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        sock.setSoTimeout(10);
        byte[] buf = new byte[1500];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        long tick = 0, print = 0;
        while (true) {
            try {
                p.setLength(buf.length);
                sock.receive(p);
                handle(buf, p.getLength(), p.getSocketAddress());
            } catch (SocketTimeoutException ignored) {
            }
            long now = System.currentTimeMillis();
            if (now - tick >= 10) {
                tick = now;
                tick();
            }
            if (now >= print) {
                print = now + 1000;
                System.out.println((plain ? "plain" : "group " + members)
                    + " packets " + pkts + " bytes " + bytes);
            }
        }
    }

    static void handle(byte[] b, int len, SocketAddress from) throws IOException {
        if (len < 2) return;
        ByteBuffer in = ByteBuffer.wrap(b, 0, len);
        int type = in.getShort(0) & 0xffff;
        if (!plain) {
            if (type == 0x9000) {
                send(b, len, from); // keepalive: echoed
                return;
            }
            if ((type == 0x9200 || type == 0x9201) && len >= 2 + ID_LEN) {
                byte[] id = Arrays.copyOfRange(b, 2, 2 + ID_LEN);
                if (type == 0x9200) {
                    // REG1: a new group, its id the sender's first half and our random half;
                    // a repeated REG1 gets the same group again
                    if (group == null || !Arrays.equals(group, 0, ID_LEN / 2, id, 0, ID_LEN / 2)) {
                        byte[] ours = new byte[ID_LEN / 2];
                        new SecureRandom().nextBytes(ours);
                        System.arraycopy(ours, 0, id, ID_LEN / 2, ID_LEN / 2);
                        group = id;
                        members.clear();
                    }
                    ByteBuffer o = ByteBuffer.allocate(2 + ID_LEN).putShort((short) 0x9201);
                    reply(o.put(group), from);
                } else if (Arrays.equals(id, group)) {
                    members.add(from); // REG2 of a known group: the link joins
                    reply(ByteBuffer.allocate(2).putShort((short) 0x9202), from);
                } else {
                    reply(ByteBuffer.allocate(2).putShort((short) 0x9211), from);
                }
                return;
            }
            if (!members.contains(from)) return;
        }
        if (len < 16) return; // not SRT
        pkts++;
        bytes += len;
        last = from;
        int word = in.getInt(0);
        if (word >= 0) {
            data(word, from);
        } else if (type == 0x8006 && in.getInt(4) == ackNo) {
            rttUs = (int) (micros() - ackSentUs); // ACKACK of our latest ACK
        }
    }

    static void data(int seq, SocketAddress from) throws IOException {
        if (!plain) reply(ByteBuffer.allocate(8).putInt(0x91000000).putInt(seq), from);
        fresh = true;
        if (next < 0) next = seq;
        int d = (seq - next) << 1 >> 1; // distance in the 31-bit sequence space
        if (d < 0) {
            lost.remove(seq); // late or retransmitted
            return;
        }
        if (d > 0 && d < 1000) {
            List<Integer> gap = new ArrayList<>();
            for (int s = next; s != seq; s = (s + 1) & 0x7fffffff) {
                gap.add(s);
                lost.put(s, 1);
            }
            nak(gap);
        }
        next = (seq + 1) & 0x7fffffff;
    }

    static void tick() throws IOException {
        if (last == null) return;
        if (++ticks % 5 == 0 && !lost.isEmpty()) {
            nak(lost.keySet());
            lost.replaceAll((s, n) -> n + 1);
            // given up after three NAKs: the ACK moves past it
            fresh |= lost.values().removeIf(n -> n >= 3);
        }
        if (fresh) {
            fresh = false;
            ByteBuffer o = control(0x8002, ++ackNo);
            o.putInt(lost.isEmpty() ? next : lost.keySet().iterator().next()).putInt(rttUs);
            ackSentUs = micros();
            reply(o.position(44), last);
        }
    }

    /** One NAK listing seqs (ascending), runs as a range {@code a|0x80000000, b}. */
    static void nak(Iterable<Integer> seqs) throws IOException {
        ByteBuffer o = control(0x8003, 0);
        int a = -1, b = -1;
        for (int s : seqs) {
            if (a >= 0 && s == b + 1) {
                b = s;
                continue;
            }
            if (a >= 0) range(o, a, b);
            a = b = s;
            if (o.position() > 1400) break;
        }
        range(o, a, b);
        reply(o, last);
    }

    static void range(ByteBuffer o, int a, int b) {
        if (a == b) o.putInt(a);
        else o.putInt(a | 0x80000000).putInt(b);
    }

    /** SRT control header: type, type-specific word, timestamp, socket id 0. */
    static ByteBuffer control(int type, int info) {
        return ByteBuffer.allocate(1500).putInt(type << 16).putInt(info).putInt((int) micros())
            .putInt(0);
    }

    static long micros() {
        return (System.nanoTime() - START) / 1000;
    }

    /** Sends the buffer up to its position. */
    static void reply(ByteBuffer o, SocketAddress to) throws IOException {
        send(o.array(), o.position(), to);
    }

    static void send(byte[] b, int len, SocketAddress to) throws IOException {
        sock.send(new DatagramPacket(b, len, to));
    }
}
