package com.mivonia.counterdata.model;

/**
 * Received and transmitted byte totals of one reading, fixed at construction. Readers build a new
 * instance for every reading.
 */
public class TrafficTotals {

    private final long rxBytes;
    private final long txBytes;

    public TrafficTotals(long rx, long tx) {
        this.rxBytes = rx;
        this.txBytes = tx;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
