package com.huawei.dms.protocol.consume.entity;

/**
 * What a server needs to find a delivered message again: where it lies, who got it, and how often
 * it was redelivered. Handlers travel as Base64 of this bean's JSON.
 */
public class DmsMessageHandler {
    private String queueId;

    private String groupId;

    private String consumeId;

    private long messageId;

    private int redeliverTimes;

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getConsumeId() {
        return consumeId;
    }

    public void setConsumeId(String consumeId) {
        this.consumeId = consumeId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getRedeliverTimes() {
        return redeliverTimes;
    }

    public void setRedeliverTimes(int redeliverTimes) {
        this.redeliverTimes = redeliverTimes;
    }
}
