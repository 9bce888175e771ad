package com.huawei.dms.protocol.consume.entity;

/**
 * One consumed message to commit: acknowledged, or handed back for redelivery.
 */
public class DmsCommitItem {
    private String handler;

    private boolean redeliver;

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public boolean isRedeliver() {
        return redeliver;
    }

    public void setRedeliver(boolean redeliver) {
        this.redeliver = redeliver;
    }
}
