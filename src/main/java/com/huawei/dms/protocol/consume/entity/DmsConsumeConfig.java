package com.huawei.dms.protocol.consume.entity;

/**
 * Bounds of one MQ-mode fetch: at most maxMsgs records, waiting at most timeWait seconds.
 */
public class DmsConsumeConfig {
    private int maxMsgs;

    private int timeWait;

    public int getMaxMsgs() {
        return maxMsgs;
    }

    public void setMaxMsgs(int maxMsgs) {
        this.maxMsgs = maxMsgs;
    }

    public int getTimeWait() {
        return timeWait;
    }

    public void setTimeWait(int timeWait) {
        this.timeWait = timeWait;
    }
}
