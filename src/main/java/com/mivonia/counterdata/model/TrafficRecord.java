package com.mivonia.counterdata.model;

/**
 * Plain holder for one stored interval's row id, start, end and roaming flag. It has no checks or
 * derived values, and every field starts at 0 or false.
 */
public class TrafficRecord {


    private boolean roaming;
    private long start;
    private long end;
    private int id;

    public TrafficRecord() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public long getStart() {
        return start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getEnd() {
        return end;
    }

    public boolean isRoaming() {
        return roaming;
    }
}
