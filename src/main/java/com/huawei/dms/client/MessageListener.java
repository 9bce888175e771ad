/*
 * Callback typed to a list of DmsConsumeResult for consumed messages.
 */
package com.huawei.dms.client;

import com.huawei.dms.client.entity.DmsConsumeResult;

import java.util.List;

public interface MessageListener extends DmsCallBack<List<DmsConsumeResult>> {

}
