/*
 * Base client that holds a net client and a serialization type, the latter read from
 * DmsClientConfig once when the client is built. start and stop switch a volatile running flag
 * with a double-checked lock, so repeated or concurrent calls start or stop the net client at most
 * once per change of state. send runs the before hooks for the task's operation, passes the task
 * to the net client, then runs the after hooks, with one context shared by both hook lists.
 * addAuthInfo fills an entity's ak, timestamp and signature head fields before it is sent.
 */
package com.huawei.dms.client;

import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.hooks.DmsApiContext;
import com.huawei.dms.client.hooks.DmsApiHook;
import com.huawei.dms.client.hooks.DmsHookManager;
import com.huawei.dms.client.transport.DmsNetClient;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerialType;
import com.huawei.dms.protocol.utils.TcpSignUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DmsAbstractClient implements DmsClient {

    private static final Logger LOG = LoggerFactory.getLogger(DmsAbstractClient.class);

    protected DmsNetClient netClient;
    /**
     * Resolved once in the constructor, so a later change to the configured serial type does not
     * reach an existing client.
     */
    protected SerialType serialType;
    /**
     * Volatile so the unlocked first check in start and stop sees the latest value; the lock then
     * makes the change itself happen once.
     */
    private volatile boolean isRunning = false;

    private final Object lock = new Object();

    public DmsAbstractClient(DmsNetClient netClient) {
        this.netClient = netClient;
        this.serialType = SerialType.getByCode(DmsClientConfig.getSerialType());
    }

    protected void addAuthInfo(OperEntity operEntity, String ak, String sk) {
        // ak and timestamp are set before signRequest is called, so the entity it receives already
        // holds them; sk goes only to the signer and is not added as a head field.
        operEntity.addHeadField("ak", ak);
        operEntity.addHeadField("timestamp", System.currentTimeMillis());
        operEntity.addHeadField("ak-sk-sign",
                TcpSignUtils.signRequest(operEntity, sk));
    }

    /**
     * Sends the task through the net client, running the hooks registered for its operation just
     * before and right after, all with one new context for this call.
     */
    protected DmsRequestFuture<OperEntity> send(DmsTask<OperEntity> task) {
        Operation oper = task.getOperEntity().getOperation();
        DmsApiContext context = new DmsApiContext(oper);
        execHooks(DmsHookManager.getBeforeHook(oper), context);
        DmsRequestFuture<OperEntity> future = netClient.send(task);
        // The after hooks run as soon as netClient.send returns the future, not when that future
        // completes.
        execHooks(DmsHookManager.getAfterHook(oper), context);
        return future;
    }

    private static void execHooks(List<DmsApiHook> hooks, DmsApiContext context) {
        // A null list means no hooks are registered for that operation. A hook that throws stops
        // the remaining hooks and the exception leaves send; from a before hook this means the
        // task is never sent.
        if (hooks != null) {
            for (DmsApiHook hook : hooks) {
                hook.exec(context);
            }
        }
    }

    /**
     * <p>
     * 启动client
     * </p>
     */
    @Override
    public void start() {
        if (isRunning) {
            return;
        }

        synchronized (lock) {
            if (isRunning) {
                return;
            }
            try {
                netClient.start();
                isRunning = true;
            } catch (Throwable t) {
                LOG.error("start failed: " + t.getMessage());
                isRunning = false;
                throw new DmsClientException("start failed", t);
            }
        }
    }

    /**
     * <p>
     * 关闭client
     * </p>
     */
    @Override
    public void stop() {
        if (!isRunning) {
            return;
        }

        synchronized (lock) {
            if (!isRunning) {
                return;
            }
            try {
                netClient.stop();
                isRunning = false;
            } catch (Throwable t) {
                LOG.error("stop failed: " + t.getMessage());
                isRunning = true;
            }
        }
    }
}
