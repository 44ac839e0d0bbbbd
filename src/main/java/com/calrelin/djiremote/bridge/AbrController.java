/*
 * Adapts a video bitrate from cumulative packet and loss counters and the round-trip time, sampled
 * on each update call. The first call only records the counters. Later calls work out loss over
 * the interval and the RTT's excess over a baseline minimum, cut the rate on congestion, and raise
 * it after two clean intervals in a row. The result is always clamped to [minBps, maxBps], and
 * bonded links get looser loss thresholds.
 */
package com.calrelin.djiremote.bridge;

public final class AbrController {
    private final int minBps;
    private volatile int maxBps;
    private final boolean bonded;

    private int cur;
    private int clean;
    private int streak;
    private long lastData = -1;
    private long lastLost;
    private int baseRtt = Integer.MAX_VALUE;
    private long baseRttAt;
    private String last = "";

    public AbrController(int minBps, int maxBps, boolean bonded) {
        this.bonded = bonded;
        this.minBps = minBps;
        this.maxBps = Math.max(minBps, maxBps);
        // Starts at 60% of the ceiling but never below minBps; e.g. max 5,000,000 gives 3,000,000.
        this.cur = Math.max(minBps, this.maxBps * 6 / 10);
    }

    public AbrController(int minBps, int maxBps) {
        this(minBps, maxBps, false);
    }

    public int bitrate() { return cur; }

    public void setMax(int bps) {
        this.maxBps = Math.max(minBps, bps);
        this.cur = Math.min(cur, this.maxBps);
    }

    public String reason() { return last; }

    public int update(NetStats stats, long nowMs) {
        long data = stats.dataPackets();
        long lost = stats.lostPackets();
        if (lastData < 0) {
            lastData = data;
            lastLost = lost;
            return cur;
        }
        long dData = data - lastData;
        long dLost = lost - lastLost;
        lastData = data;
        lastLost = lost;

        // An interval with 30 or fewer data packets counts as zero loss, so a sparse interval
        // cannot swing the ratio.
        double loss = dData > 30 ? (double) dLost / dData : 0.0;

        int rttMs = stats.rttMicros() > 0 ? stats.rttMicros() / 1000 : -1;
        if (rttMs > 0) {
            // The baseline is the lowest RTT seen, but it is replaced by the current sample once
            // it is over 30 s old, so a lasting path change resets it.
            if (rttMs < baseRtt || nowMs - baseRttAt > 30_000) {
                baseRtt = rttMs;
                baseRttAt = nowMs;
            }
        }
        int rttExcess = (rttMs > 0 && baseRtt != Integer.MAX_VALUE) ? rttMs - baseRtt : 0;

        int next = cur;
        double lossHi = bonded ? 0.15 : 0.08;
        double lossMed = bonded ? 0.05 : 0.02;
        double lossLo = bonded ? 0.02 : 0.005;

        if (stats.linksUp() == 0) {
            next = minBps; clean = 0; streak = 0; last = "no link";
        } else if (loss > lossHi || rttExcess > 600) {
            next = cur * 6 / 10; clean = 0; streak = 0;
            last = String.format("congested (loss %.1f%%, rtt +%dms)", loss * 100, rttExcess);
        } else if (loss > lossMed || rttExcess > 250) {
            next = cur * 85 / 100; clean = 0; streak = 0;
            last = String.format("busy (loss %.1f%%, rtt +%dms)", loss * 100, rttExcess);
        } else if (loss < lossLo && rttExcess < 100) {
            clean++;
            if (clean >= 2) {
                // Step is cur/12 until four raises in a row, then cur/6, with a 150 kbps floor;
                // e.g. at 1,200,000 the first step is max(100,000, 150,000) = 150,000.
                int step = Math.max(streak >= 4 ? cur / 6 : cur / 12, 150_000);
                next = cur + step;
                clean = 0; streak++;
                last = "clean";
            }
        } else {
            clean = 0;
        }

        cur = Math.max(minBps, Math.min(maxBps, next));
        return cur;
    }

    public interface NetStats {
        long dataPackets();
        long lostPackets();
        int linksUp();
        int rttMicros();
    }
}
