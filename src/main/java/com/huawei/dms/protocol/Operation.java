package com.huawei.dms.protocol;

/**
 * Operations of the wire protocol, each with the code that travels in the package head.
 */
public enum Operation {
    /**
     * Fetch messages of a queue (DMS mode).
     */
    CONSUME_MESSAGES((short) 1),

    /**
     * Acknowledge or redeliver messages of a queue (DMS mode).
     */
    COMMIT_MESSAGES((short) 2),

    /**
     * Fetch records of a topic (MQ mode).
     */
    CONSUME((short) 3),

    /**
     * Commit records of a topic (MQ mode).
     */
    COMMIT((short) 4);

    private final short code;

    Operation(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }

    public static Operation getByCode(short code) {
        for (Operation operation : values()) {
            if (operation.code == code) {
                return operation;
            }
        }
        throw new IllegalArgumentException("Unknown operation code: " + code);
    }
}
