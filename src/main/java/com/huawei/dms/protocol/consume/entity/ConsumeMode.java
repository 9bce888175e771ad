package com.huawei.dms.protocol.consume.entity;

/**
 * How a consumer group shares a queue. The ordinal travels on the wire, so the order is fixed.
 */
public enum ConsumeMode {
    /**
     * Each message goes to one consumer of the group.
     */
    MULTICAST,

    /**
     * Every consume id of the group gets every message.
     */
    BROADCAST;

    public static boolean isBroadcast(ConsumeMode consumeMode) {
        return consumeMode == BROADCAST;
    }
}
