/*
 * Drives AbrController through intervals of made-up packet counters and checks the bitrate it
 * returns after each one. Net is a mutable NetStats whose running totals interval raises by 1000
 * data packets, plus the given losses, before each update. The first update, with all counters at
 * zero, sets the starting rate, which these tests expect to be 3,000,000 for a 500,000 to
 * 5,000,000 range. Later asserts trace the cuts on loss, the slow raise on clean intervals and the
 * drop to the floor with no link.
 */
package com.calrelin.djiremote.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbrControllerTest {
    /** Counters the controller reads, advanced by each interval. */
    static final class Net implements AbrController.NetStats {
        /**
         * Running totals: each interval adds to them, so earlier losses stay in the counts.
         */
        long data, lost;
        /**
         * One link up by default; the first test sets links to zero to reach the no-link case.
         */
        int links = 1, rtt = -1;
        public long dataPackets() { return data; }
        public long lostPackets() { return lost; }
        public int linksUp() { return links; }
        public int rttMicros() { return rtt; }
    }

    /** One interval of 1000 data packets with the given losses. */
    private static int interval(AbrController abr, Net net, int lost) {
        net.data += 1000;
        net.lost += lost;
        return abr.update(net, 0);
    }

    @Test
    public void congestionCutsAndCleanIntervalsRaise() {
        Net net = new Net();
        AbrController abr = new AbrController(500_000, 5_000_000);
        abr.update(net, 0);
        assertEquals(3_000_000, abr.bitrate());
        // 100 lost of 1000 cuts 3,000,000 to 1,800,000, which is 60 percent.
        assertEquals(1_800_000, interval(abr, net, 100)); // 10% loss: congested
        assertTrue(abr.reason().startsWith("congested"));
        // 1,800,000 times 0.85 gives 1,530,000.
        assertEquals(1_530_000, interval(abr, net, 30)); // 3%: busy
        assertEquals(1_530_000, interval(abr, net, 0)); // one clean interval is not enough
        // The second clean interval in a row raises the rate by 150,000, to 1,680,000.
        assertEquals(1_530_000 + 150_000, interval(abr, net, 0));
        net.links = 0;
        // With no link up the rate drops straight to the 500,000 floor, even at zero loss.
        assertEquals(500_000, interval(abr, net, 0));
        assertEquals("no link", abr.reason());
    }

    @Test
    public void bondedToleratesLossThatSingleBacksOffFrom() {
        Net single = new Net(), bonded = new Net();
        AbrController s = new AbrController(500_000, 5_000_000, false);
        AbrController b = new AbrController(500_000, 5_000_000, true);
        s.update(single, 0);
        b.update(bonded, 0);
        // The 3 percent loss cuts the single-link controller to 0.85 of 3,000,000, while the
        // bonded one keeps its rate.
        assertEquals(2_550_000, interval(s, single, 30));
        assertEquals(3_000_000, interval(b, bonded, 30));
    }
}
