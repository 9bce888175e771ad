package com.huawei.dms.protocol;

/**
 * Values shared by both ends of the wire protocol.
 */
public class ProtocolConstant {
    /**
     * Value of the head field "mt" that marks a package as one-way: the server sends no reply.
     */
    public static final Integer MSG_ONE_WAY_FLAG = 1;
}
