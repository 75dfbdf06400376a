package com.mivonia.counterdata.model;

/**
 * Plain holder for one counter's limit, used amount, type and warned state. It has no checks or
 * derived values, and every field starts at 0 or false.
 */
public class TrafficRecord {


    private boolean warned;
    private long limit;
    private long used;
    private int type;

    public TrafficRecord() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setWarned(boolean warned) {
        this.warned = warned;
    }

    public long getLimit() {
        return limit;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getUsed() {
        return used;
    }

    public boolean isWarned() {
        return warned;
    }
}
