package com.huawei.dms.protocol.exception;

/**
 * A package or a value in it that breaks the protocol. Unchecked; the factories return one for the
 * caller to throw.
 */
public class ProtocolError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProtocolError(String msg) {
        super(msg);
    }

    public static ProtocolError messageHandlerInvalid(String handler) {
        return new ProtocolError("Message handler is invalid: " + handler);
    }

    public static ProtocolError bodyFormatIncorrect(String msg) {
        return new ProtocolError("Body format is incorrect: " + msg);
    }
}
