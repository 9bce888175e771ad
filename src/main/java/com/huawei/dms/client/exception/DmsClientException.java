/*
 * Unchecked exception the client throws for failed or invalid requests, optionally keeping the
 * underlying cause.
 */
package com.huawei.dms.client.exception;

public class DmsClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public DmsClientException(String msg) {
        super(msg);
    }
    
    public DmsClientException(String msg, Throwable t) {
        super(msg, t);
    }
}
