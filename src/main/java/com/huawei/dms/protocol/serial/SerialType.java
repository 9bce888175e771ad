package com.huawei.dms.protocol.serial;

/**
 * How bodies are serialized; the code is the value of dms.protocol.serial and travels in the
 * package head.
 */
public enum SerialType {
    JSON((byte) 1);

    private final byte code;

    SerialType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static SerialType getByCode(byte code) {
        for (SerialType serialType : values()) {
            if (serialType.code == code) {
                return serialType;
            }
        }
        throw new IllegalArgumentException("Unknown serial type code: " + code);
    }
}
