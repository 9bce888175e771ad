/*
 * Vert.x TCP transport that writes serialized operation entities over one server connection and
 * matches replies to pending tasks by operation id. start() builds SSL and connection options,
 * connects on a process-wide Vert.x instance and blocks until the connect callback settles a
 * future. send() records request/response tasks in taskMap, reconnects lazily when the close
 * handler has cleared the socket, and throttles in checkToWait before writing. The socket handler
 * completes or fails tasks from the reply status, removes them and calls checkToResume to wake
 * blocked senders, while a background thread fails tasks that time out.
 */
package com.huawei.dms.client.transport.vertx;

import com.huawei.dms.client.DmsRequestFuture;
import com.huawei.dms.client.DmsTask;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.transport.DmsNetClient;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerialType;
import com.huawei.dms.protocol.serial.SerializeManager;
import com.huawei.dms.protocol.utils.SystemUtils;
import com.huawei.dms.protocol.vertx.DmsVertxNetSocket;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.NetClient;
import io.vertx.core.net.NetClientOptions;
import io.vertx.core.net.NetSocket;
import io.vertx.core.net.OpenSSLEngineOptions;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmsVertxNetClient implements DmsNetClient {
    private final static Logger LOG = LoggerFactory.getLogger(DmsVertxNetClient.class);
    /**
     * Blocked-thread check interval, in milliseconds, used when no debugger is attached.
     */
    private static final int MAX_BLOCK_TIME = 10000;

    /**
     * One Vert.x instance shared by every client in the process, created in the static block
     * below.
     */
    private static Vertx vertx;

    static {
        VertxOptions vertxOptions = new VertxOptions();
        // A JDWP agent in the JVM arguments means a debugger is attached; the check is then
        // effectively disabled so pausing at breakpoints does not raise blocked-thread warnings.
        boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp") >= 0;
        if (isDebug) {
            vertxOptions.setBlockedThreadCheckInterval(Integer.MAX_VALUE);
        } else {
            vertxOptions.setBlockedThreadCheckInterval(MAX_BLOCK_TIME);
        }
        vertx = Vertx.vertx(vertxOptions);
    }

    private NetClient client;
    /**
     * Set in the connect callback and set to null by the close handler; send() treats null as the
     * signal to reconnect.
     */
    private DmsVertxNetSocket clientSocket;
    private final Object waitObj = new Object();
    /**
     * Set by a throttled sender so checkToResume notifies only when someone may be waiting;
     * volatile because it is read outside the lock.
     */
    private volatile boolean isSocketBlock = false;
    private boolean running;
    /**
     * checkToWait blocks senders while pending tasks exceed maxTaskCount, and checkToResume wakes
     * them early only below minTaskCount. Say min is 100 and max 1000: a sender at 1001 waits; the
     * reply leaving 99 wakes it at once, while at 500 it resumes on its next one-second recheck.
     */
    private int minTaskCount = DmsClientConfig.getMinTaskInflight();
    private int maxTaskCount = DmsClientConfig.getMaxTaskInflight();
    /**
     * Pending request/response tasks keyed by task id, which the reply handler looks up with the
     * reply's operation id; written by senders and removed by the reply handler and timeout
     * checker concurrently.
     */
    private Map<Integer, DmsTask<OperEntity>> taskMap = new ConcurrentHashMap<>();
    /**
     * Format used to decode the error text in non-200 replies.
     */
    private SerialType serialType = SerialType.getByCode(DmsClientConfig.getSerialType());

    public DmsVertxNetClient() {
        running = false;
    }

    /**
     * Synchronous for the caller: the connect callback runs on a Vert.x thread and settles the
     * local future that this method waits on.
     */
    public void start() {
        DmsRequestFuture<Boolean> future = new DmsRequestFuture<Boolean>();
        NetClientOptions options = new NetClientOptions();
        try {
            // Canonicalising store paths can throw IOException, reported as a start failure before
            // any connection attempt.
            initSslConfig(options);
        } catch (IOException e) {
            throw new DmsClientException("Start failed, cause: " + e.getMessage());
        }
        initOptConfig(options);

        // A new NetClient on every start; failed connects and the close handler close it, so each
        // reconnect builds another.
        client = vertx.createNetClient(options);
        client.connect(DmsClientConfig.getServerPort(), DmsClientConfig.getServerIp(), res -> {
            if (res.succeeded()) {
                LOG.debug("connected to {}:{}", DmsClientConfig.getServerIp(), DmsClientConfig.getServerPort());
                clientSocket = createVertxNetSocket(res.result());
                running = true;
                future.success(true);
            } else {
                LOG.error("Failed to connect {}:{}, cause: {}", DmsClientConfig.getServerIp(),
                        DmsClientConfig.getServerPort(), res.cause().getMessage());
                client.close();
                future.fail(new DmsClientException("Failed to connect server, cause: " + res.cause().getMessage()));
            }
        });

        try {
            // The checker thread is shared across reconnects; the isAlive check keeps later
            // start() calls from starting it again.
            if (!taskChecker.isAlive()) {
                taskChecker.start();
            }
            // Any throwable from waiting, including the failure set by the connect callback, is
            // rethrown as DmsClientException.
            future.get(DmsClientConfig.getStartTimeout(), TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            throw new DmsClientException("Start failed, cause: " + e.getMessage());
        }
    }

    /**
     * Clearing running first makes later send() calls fail their futures instead of reconnecting;
     * tasks already in taskMap are left for replies or the timeout checker.
     */
    public void stop() {
        running = false;
        if (clientSocket != null) {
            clientSocket.close();
        }
        client.close();
    }

    public DmsRequestFuture<OperEntity> send(DmsTask<OperEntity> sendTask) {
        // A task that already has a future (e.g. from DmsSendThread.send) keeps it.
        if (sendTask.getFuture() == null) {
            sendTask.setFuture(new DmsRequestFuture<OperEntity>());
        }
        // Failing the future rather than throwing means every path of send() hands back a future.
        if (!running) {
            sendTask.getFuture().fail(new DmsClientException("Dms client is already stopped."));
            return sendTask.getFuture();
        }
        // Only request/response tasks are tracked; one-way tasks expect no reply.
        if (!sendTask.isOneway()) {
            // Registered before the write so a quick reply finds it; if the write fails, the entry
            // stays until the timeout checker removes it.
            taskMap.put(sendTask.getTaskId(), sendTask);
        }

        try {
            // Built before any reconnect, so a problem reading the entity bytes fails the future
            // without touching the connection.
            Buffer data = Buffer.factory.buffer(sendTask.getOperEntity().getBytes());
            // The close handler clears the socket, so the next send reconnects here, once for all
            // the senders that find it cleared.
            if (clientSocket == null) {
                // Locking on this keeps concurrent senders from opening several connections; a
                // start() failure lands in the catch below and fails only this task.
                synchronized (this) {
                    if (clientSocket == null) {
                        start();
                    }
                }
            }
            // May block the sender while the write queue is full or too many replies are pending.
            checkToWait();
            clientSocket.write(data);
            // Clears the entity body after the write so the pending task no longer holds it.
            sendTask.getOperEntity().setBody(null);
        } catch (Throwable e) {
            LOG.error("Send task: {} error, cause: {}", sendTask.getTaskId(), e.getMessage());
            sendTask.getFuture().fail(e);
        }
        return sendTask.getFuture();
    }

    public boolean hasTaskInProcess() {
        return !taskMap.isEmpty();
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Wraps the raw socket with the configured buffer and package-size limits and installs the
     * handlers that drive reply matching and reconnection.
     */
    private DmsVertxNetSocket createVertxNetSocket(NetSocket netSocket) {
        DmsVertxNetSocket socket = new DmsVertxNetSocket(netSocket, DmsClientConfig.getMaxSocketBufferSize(),
                DmsClientConfig.getMaxPackageSize());
        // Clearing clientSocket makes the next send() reconnect; tasks already in taskMap stay
        // until answered or timed out.
        socket.closeHandler(v -> {
            client.close();
            clientSocket = null;
        });
        socket.handler(byteBuf -> {
            // Each buffer delivered by the socket wrapper is treated as one complete reply entity.
            OperEntity responseData = new OperEntity(byteBuf.getByteBuf().array());
            DmsTask<OperEntity> task = taskMap.get(responseData.getOperId());
            // Replies for one-way tasks or for tasks the timeout checker already removed are
            // logged and dropped.
            if (task == null) {
                LOG.error("cannot found task {}", responseData.getOperId());
                return;
            }
            // The status header is unboxed from Integer; 200 completes the task, any other value
            // means the body carries an error string.
            int responseStatus = (Integer) responseData.getHeadField("status");

            if (responseStatus == 200) {
                task.finish(responseData);
            } else {
                String errMsg;
                try {
                    // If the error body cannot be decoded, the decoding exception's message
                    // becomes the error text.
                    errMsg = SerializeManager.deserialize(serialType, responseData.getBody(), String.class);
                } catch (Exception e) {
                    errMsg = e.getMessage();
                    LOG.error("deserialize err msg error: {}", errMsg);
                }
                LOG.error("handle task {} failed: {}", responseData.getOperId(), errMsg);
                task.fail(new DmsClientException(errMsg));
            }
            // Removal lowers the in-flight count that checkToResume tests next.
            taskMap.remove(task.getTaskId());
            checkToResume();
        });

        // Errors are only logged; cleanup is left to the close handler.
        socket.exceptionHandler(t -> {
            LOG.error("socket from {} error {}", socket.remoteAddress(), t.getMessage());
        });

        socket.endHandler(v -> {
            LOG.info("socket from {} is ended.", socket.remoteAddress());
        });
        return socket;
    }

    /**
     * Leaves options untouched when SSL is off. Store passwords are copied into Strings for
     * JksOptions and the config's char arrays are overwritten with spaces.
     */
    private void initSslConfig(NetClientOptions options) throws IOException {
        if (!DmsClientConfig.isSsl()) {
            return;
        }
        options.setSsl(true);
        if (DmsClientConfig.requireClientAuth()) {
            char[] sslKeyStorePasswordChars = DmsClientConfig.getKeyStorePwd();
            String sslKeyStorePassword = String.copyValueOf(sslKeyStorePasswordChars);
            Arrays.fill(sslKeyStorePasswordChars, ' ');

            // Canonicalising resolves relative paths against the working directory and can throw
            // IOException.
            String sslKeyStorePath = new File(DmsClientConfig.getKeyStorePath()).getCanonicalPath();
            JksOptions keyStoreOptions = new JksOptions().setPath(sslKeyStorePath).setPassword(sslKeyStorePassword);
            options.setKeyStoreOptions(keyStoreOptions);
        }

        // With trust-all the server certificate is not verified, so no trust store is loaded.
        options.setTrustAll(DmsClientConfig.isTrustAll());
        if (!DmsClientConfig.isTrustAll()) {
            char[] sslTrustStorePasswordChars = DmsClientConfig.getTrustStorePwd();
            String sslTrustStorePassword = String.copyValueOf(sslTrustStorePasswordChars);
            Arrays.fill(sslTrustStorePasswordChars, ' ');
            String sslTrustStorePath = new File(DmsClientConfig.getTrustStorePath()).getCanonicalPath();
            JksOptions trustStoreOptions = new JksOptions().setPath(sslTrustStorePath).setPassword(sslTrustStorePassword);
            options.setTrustStoreOptions(trustStoreOptions);
        }

        List<String> sslCipherSuiteList = DmsClientConfig.getSslCipherSuiteList();
        // An empty list adds no suites.
        for (String cipherSuite : sslCipherSuiteList) {
            options.addEnabledCipherSuite(cipherSuite);
        }

        // only TLSv1.2 is enabled
        options.setEnabledSecureTransportProtocols(Collections.singleton("TLSv1.2"));

        // use the OpenSSL engine when configured, except on Windows
        if (!SystemUtils.isWindows() && DmsClientConfig.isUseOpenSsl()) {
            options.setUseAlpn(true);
            options.setOpenSslEngineOptions(new OpenSSLEngineOptions());
        }
    }

    /**
     * Vert.x reads the connect timeout and reconnect interval as milliseconds; the reconnect
     * attempts apply to the connect call, not to a socket that closes later.
     */
    private void initOptConfig(NetClientOptions options) {
        options.setConnectTimeout(DmsClientConfig.getConnectTimeout());
        options.setReconnectAttempts(DmsClientConfig.getReconnectAttemptTimes());
        options.setReconnectInterval(DmsClientConfig.getReconnectAttemptInterval());
        options.setUsePooledBuffers(true);
    }

    /**
     * Counts only tracked request/response tasks; one-way sends are never included.
     */
    public int getInfightTaskCount() {
        return taskMap.size();
    }

    /**
     * The one-second timed wait lets a sender recheck even without a notify; a cleared socket ends
     * the loop.
     */
    private void checkToWait() throws InterruptedException {
        while (null != clientSocket && (clientSocket.writeQueueFull() || getInfightTaskCount() > maxTaskCount)) {
            synchronized (waitObj) {
                isSocketBlock = true;
                waitObj.wait(1000);
            }
        }
    }

    private void checkToResume() {
        // Runs on the reply thread after each removal and notifies only when a sender has flagged
        // itself blocked, the queue has room or no socket exists, and pending tasks are below
        // minTaskCount.
        if (isSocketBlock && (null == clientSocket || !clientSocket.writeQueueFull()) && getInfightTaskCount() < minTaskCount) {
            synchronized (waitObj) {
                isSocketBlock = false;
                waitObj.notifyAll();
            }
        }
    }

    /**
     * Every 60 s it drops and fails timed-out tasks, which also lowers the in-flight count. Errors
     * are swallowed so the loop keeps running.
     */
    private Thread taskChecker = new Thread("Task timeout checker") {
        // One minute between sweeps, so a task can be failed up to about a minute after isTimeout
        // first becomes true.
        private static final int CHECK_CYCLE = 1000 * 60;

        public void run() {
            while (true) {
                try {
                    removeTimeoutTask();
                    Thread.sleep(CHECK_CYCLE);
                } catch (Throwable e) {
                }
            }
        }

        private void removeTimeoutTask() {
            Iterator<Map.Entry<Integer, DmsTask<OperEntity>>> iter = taskMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, DmsTask<OperEntity>> entry = iter.next();
                if (entry.getValue().isTimeout()) {
                    // Removed through the iterator, which the concurrent map permits during
                    // iteration, before being failed, so a late reply finds no task.
                    iter.remove();
                    entry.getValue().fail(new DmsClientException("Task " + entry.getKey() + " timed out."));
                }
            }
        }
    };
}
