/*
 * Callback base whose isBlocked is false, so DmsTask calls it on the completing thread.
 */
package com.huawei.dms.client;

public abstract class DmsNonBlockedCallBack<T> implements DmsCallBack<T> {

    @Override
    public boolean isBlocked() {
        return false;
    }
}
