/*
 * Contract for a transport that starts and stops a server connection, sends tasks asynchronously
 * returning a future, and reports tasks still awaiting replies.
 */
package com.huawei.dms.client.transport;

import com.huawei.dms.client.DmsRequestFuture;
import com.huawei.dms.client.DmsTask;
import com.huawei.dms.protocol.entity.OperEntity;

public interface DmsNetClient {
    public void start();

    public void stop();

    public boolean isRunning();

    public DmsRequestFuture<OperEntity> send(DmsTask<OperEntity> msg);

    public boolean hasTaskInProcess();

    public int getInfightTaskCount();
}
