package com.huawei.dms.protocol.consume.entity;

/**
 * How many items of a commit were committed and how many failed.
 */
public class DmsCommitResult {
    private int success;

    private int fail;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }
}
