/*
 * Builds consume and commit requests for the queue service, sends them through the inherited
 * network client and decodes the replies. Each public overload funnels into doConsume or doCommit,
 * which validate arguments against the instance's mode settings and the client configuration,
 * assemble an OperEntity with header fields, add authentication and hand a DmsTask to send.
 * Synchronous methods pass no callback and block on the returned future, while asynchronous ones
 * wrap the caller's callback in an adapter that decodes the reply. consumeMode, consumeId,
 * autoCommit and isUserSetAutoCommit are per-instance state read on every request, so setters
 * affect all later calls.
 */
package com.huawei.dms.client.consume;

import com.huawei.dms.Constant;
import com.huawei.dms.client.DmsAbstractClient;
import com.huawei.dms.client.DmsCallBack;
import com.huawei.dms.client.DmsRequestFuture;
import com.huawei.dms.client.DmsTask;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.entity.DmsConsumeResult;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.transport.DmsNetClient;
import com.huawei.dms.client.transport.DmsNetClientFactory;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.consume.entity.ConsumeMode;
import com.huawei.dms.protocol.consume.entity.DmsCommitItem;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerializeManager;
import com.huawei.dms.protocol.utils.StringUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DMS client Consumer Implementation
 */
public class DmsConsumerImpl extends DmsAbstractClient implements DmsConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(DmsConsumerImpl.class);

    /**
     * Used by the short consume overloads; it must lie within the configured minimum and maximum
     * message counts or doConsume rejects the call.
     */
    private static final int DEFAULT_MAX_MSGS = 10;

    /**
     * Used by the short consume overloads; it must lie within the configured time-wait bounds or
     * doConsume rejects the call.
     */
    private static final int DEFAULT_TIME_WAIT = 3;

    // default consume mode
    private ConsumeMode consumeMode = ConsumeMode.MULTICAST;

    // uuid can be changed by user
    private String consumeId;

    // default auto commit
    private boolean autoCommit = false;

    // auto commit is only effective in BROADCAST mode
    // DmsConsumer should detect whether user set the autoCommit value by him/herself
    private boolean isUserSetAutoCommit = false;

    public DmsConsumerImpl() {
        // Uses the network client produced by DmsNetClientFactory.
        this(DmsNetClientFactory.createNetClient());
    }

    public DmsConsumerImpl(DmsNetClient netClient) {
        super(netClient);
        // A random identifier is assigned up front so the broadcast-mode check for a non-empty
        // consumeId passes even if setConsumeId is never called.
        consumeId = UUID.randomUUID().toString();
    }

    @Override
    public List<DmsConsumeResult> consume(String projectId, String ak, String sk, String queueId, String groupId) {
        return consume(projectId, ak, sk, queueId, groupId, DEFAULT_MAX_MSGS, DEFAULT_TIME_WAIT);
    }

    @Override
    public List<DmsConsumeResult> consume(String projectId, String ak, String sk, String queueId, String groupId,
                                          int maxMsgs, int timeWait) {
        // doConsume runs outside the try block, so its IllegalArgumentException or
        // DmsClientException reaches the caller unwrapped; the null callback makes the task carry
        // no callback and the result is read from the future instead.
        DmsRequestFuture<OperEntity> future = doConsume(projectId, ak, sk, queueId, groupId, maxMsgs, timeWait, null);
        try {
            // Waits at most the configured request timeout in milliseconds; a timeout or a failed
            // request lands in the catch below.
            OperEntity operEntity = future.get(DmsClientConfig.getRequestTimeout(), TimeUnit.MILLISECONDS);
            // The body is decoded in two steps: first to a String, then that string's UTF-8 bytes
            // are decoded as a list of DmsConsumeResult.
            String result = SerializeManager.deserialize(serialType, operEntity.getBody(), String.class);
            return SerializeManager.deserialize(serialType, result.getBytes(Constant.UTF8),
                    List.class, DmsConsumeResult.class);
        } catch (Exception e) {
            // Any wait or decoding failure is rethrown as DmsClientException with the original
            // exception kept as the cause.
            throw new DmsClientException(e.getMessage(), e);
        }
    }

    @Override
    public void consumeAsyn(String projectId, String ak, String sk, String queueId, String groupId,
                            DmsCallBack<List<DmsConsumeResult>> callback) {
        consumeAsyn(projectId, ak, sk, queueId, groupId, DEFAULT_MAX_MSGS, DEFAULT_TIME_WAIT, callback);
    }

    @Override
    public void consumeAsyn(String projectId, String ak, String sk, String queueId, String groupId, int maxMsgs,
                            int timeWait,
                            DmsCallBack<List<DmsConsumeResult>> callback) {
        try {
            // The returned future is ignored; the result reaches the caller only through the
            // wrapped callback.
            doConsume(projectId, ak, sk, queueId, groupId, maxMsgs, timeWait, callback);
        } catch (Exception e) {
            // Validation and send errors are reported through the callback instead of being
            // thrown.
            callback.fail(e);
        }

    }

    @Override
    public List<DmsConsumeResult> consume(String queueId, String groupId, int maxMsgs, int timeWait) {
        // Overloads without credentials take project ID, access key and secret key from
        // DmsClientConfig.
        return consume(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey(),
                queueId, groupId, maxMsgs, timeWait);
    }

    @Override
    public List<DmsConsumeResult> consume(String queueId, String groupId) {
        return consume(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey(),
                queueId, groupId);
    }

    @Override
    public void consumeAsyn(String queueId, String groupId, int maxMsgs, int timeWait,
                            DmsCallBack<List<DmsConsumeResult>> callback) {
        consumeAsyn(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey(),
                queueId, groupId, maxMsgs, timeWait, callback);
    }

    @Override
    public void consumeAsyn(String queueId, String groupId, DmsCallBack<List<DmsConsumeResult>> callback) {
        consumeAsyn(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey(),
                queueId, groupId, callback);
    }

    @Override
    public DmsCommitResult commit(String queueId, String groupId, DmsCommitRequest commitRequest) {
        return commit(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey(),
                queueId, groupId, commitRequest);
    }

    @Override
    public void commitAsyn(String queueId, String groupId, DmsCommitRequest commitRequest,
                           DmsCallBack<DmsCommitResult> callback) {
        commitAsyn(DmsClientConfig.getProjectId(), DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey(),
                queueId, groupId, commitRequest, callback);
    }

    /**
     * Validates, builds and sends a consume request, returning the future from send; callback may
     * be null for synchronous use.
     */
    private DmsRequestFuture<OperEntity> doConsume(String projectId, String ak, String sk, String queueId,
                                                   String groupId, int maxMsgs, int timeWait,
                                                   DmsCallBack<List<DmsConsumeResult>> callback) {
        // basic check
        if (StringUtils.checkStringEmpty(projectId, ak, sk, queueId, groupId)) {
            // All five identifiers are required; failing here means nothing is sent.
            throw new IllegalArgumentException("projectId, ak, sk, queueId, groupId cannot be null or empty");
        }

        // check broadcast mode
        if (ConsumeMode.isBroadcast(consumeMode) && StringUtils.isEmpty(consumeId)) {
            throw new IllegalArgumentException("consumeId cannot be null or empty in broadcast mode");
        }

        // check multicast mode
        if (!ConsumeMode.isBroadcast(consumeMode) && autoCommit) {
            // Reached when setAutoCommit(true) was called while the mode is MULTICAST, since
            // setConsumeMode otherwise resets autoCommit to false outside broadcast.
            throw new IllegalArgumentException("autoCommit is only available in broadcast mode");
        }

        // check boundary
        if (maxMsgs < DmsClientConfig.getConsumeMinMsgnum() || maxMsgs > DmsClientConfig.getConsumeMaxMsgnum()) {
            throw new IllegalArgumentException(String.format("maxMsgs must between %d and %d",
                    DmsClientConfig.getConsumeMinMsgnum(), DmsClientConfig.getConsumeMaxMsgnum()));
        }
        // Same inclusive check for timeWait against the configured time-wait range.
        if (timeWait < DmsClientConfig.getConsumeMinTimewait() ||
                timeWait > DmsClientConfig.getConsumeMaxTimewait()) {
            throw new IllegalArgumentException(String.format("timeWait must between %d and %d",
                    DmsClientConfig.getConsumeMinTimewait(), DmsClientConfig.getConsumeMaxTimewait()));
        }

        // generate the OperEntity
        OperEntity operEntity = new OperEntity(Operation.CONSUME_MESSAGES, serialType, DmsClientConfig.getClientId());
        // Header fields carry every request parameter; the consume request has no body.
        operEntity.addHeadField(Constant.PROJECT_PARAM, projectId);
        operEntity.addHeadField(Constant.QUEUE_PARAM, queueId);
        operEntity.addHeadField(Constant.GROUP_PARAM, groupId);
        operEntity.addHeadField(Constant.MAX_MSGS_PARAM, maxMsgs);
        operEntity.addHeadField(Constant.TIME_WAIT_PARAM, timeWait);
        // The mode travels as its enum ordinal, so the declaration order of ConsumeMode constants
        // is part of what the server receives.
        operEntity.addHeadField(Constant.CONSUME_MODE_PARAM, consumeMode.ordinal());
        operEntity.addHeadField(Constant.CONSUME_ID_PARAM, consumeId);
        if (ConsumeMode.isBroadcast(consumeMode)) {
            // The auto-commit flag is sent only in broadcast mode.
            operEntity.addHeadField(Constant.AUTO_COMMIT_PARAM, autoCommit);
        }

        try {
            // add auth info
            addAuthInfo(operEntity, ak, sk);

            // to send
            DmsCallBack<OperEntity> createDmsCallBack = createConsumeCallBack(callback);
            DmsTask<OperEntity> task = new DmsTask<OperEntity>(operEntity, createDmsCallBack);
            // send returns a future for the task; the synchronous path blocks on it while the
            // asynchronous path relies on the callback.
            return send(task);
        } catch (Exception e) {
            LOG.error("Consume msg error: " + e.getMessage());
            // Only the message is kept here; the original exception is not attached as the cause.
            throw new DmsClientException(e.getMessage());
        }
    }

    /**
     * Adapts the caller's list callback to the OperEntity callback the transport task expects.
     */
    private DmsCallBack<OperEntity> createConsumeCallBack(final DmsCallBack<List<DmsConsumeResult>> callback) {
        if (callback == null) {
            // A null callback yields a task without a callback, which is how the synchronous path
            // is expressed.
            return null;
        }

        DmsCallBack<OperEntity> innerCallBack = new DmsCallBack<OperEntity>() {
            @Override
            public void success(OperEntity data) {
                try {
                    // Same two-step decoding as the synchronous consume: body to String, then
                    // UTF-8 bytes to a list of DmsConsumeResult.
                    String strTmp = SerializeManager.deserialize(serialType, data.getBody(), String.class);
                    List<DmsConsumeResult> messages = SerializeManager
                            .deserialize(serialType, strTmp.getBytes(Constant.UTF8), List.class,
                                    DmsConsumeResult.class);
                    callback.success(messages);
                } catch (Exception e) {
                    LOG.error("Consume msg error: " + e.getMessage());
                    // Decoding failures are routed to the caller's fail instead of escaping the
                    // transport's success handler.
                    callback.fail(e);
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }

            @Override
            public boolean isBlocked() {
                // Whether the callback is blocked is decided entirely by the caller's callback.
                return callback.isBlocked();
            }
        };
        return innerCallBack;
    }

    @Override
    public DmsCommitResult commit(String projectId, String ak, String sk, String queueId, String groupId,
                                  DmsCommitRequest commitRequest) {
        // As with consume, doCommit's validation errors propagate directly because the call sits
        // outside the try block.
        DmsRequestFuture<OperEntity> future = doCommit(projectId, ak, sk, queueId, groupId, commitRequest, null);
        try {
            OperEntity operEntity = future.get(DmsClientConfig.getRequestTimeout(), TimeUnit.MILLISECONDS);
            String result = SerializeManager.deserialize(serialType, operEntity.getBody(), String.class);
            // The reply is decoded to a String first, then its UTF-8 bytes to a DmsCommitResult.
            return SerializeManager.deserialize(serialType, result.getBytes(Constant.UTF8),
                    DmsCommitResult.class);
        } catch (Exception e) {
            throw new DmsClientException(e.getMessage(), e);
        }
    }

    /**
     * Unlike doConsume, no message-count, time-wait or auto-commit checks apply here; the commit
     * items are validated by checkCommitRequest instead.
     */
    private DmsRequestFuture<OperEntity> doCommit(String projectId, String ak, String sk, String queueId,
                                                  String groupId, DmsCommitRequest commitRequest,
                                                  DmsCallBack<DmsCommitResult> callback) {
        // basic check
        if (StringUtils.checkStringEmpty(projectId, ak, sk, queueId, groupId)) {
            throw new IllegalArgumentException("projectId, ak, sk, queueId, groupId cannot be null or empty");
        }

        // check broadcast mode
        if (ConsumeMode.isBroadcast(consumeMode) && StringUtils.isEmpty(consumeId)) {
            throw new IllegalArgumentException("consumeId cannot be null or empty in broadcast mode");
        }

        // check commit request
        checkCommitRequest(commitRequest);

        // assemble
        OperEntity operEntity = new OperEntity(Operation.COMMIT_MESSAGES, serialType, DmsClientConfig.getClientId());
        operEntity.addHeadField(Constant.PROJECT_PARAM, projectId);
        operEntity.addHeadField(Constant.QUEUE_PARAM, queueId);
        operEntity.addHeadField(Constant.GROUP_PARAM, groupId);
        // Mode and consume ID are sent with commits too, so they should match the settings used
        // when the messages were consumed.
        operEntity.addHeadField(Constant.CONSUME_MODE_PARAM, consumeMode.ordinal());
        operEntity.addHeadField(Constant.CONSUME_ID_PARAM, consumeId);

        try {
            // The commit request itself is serialized as the body, unlike consume, which sends
            // only headers.
            byte[] body = SerializeManager.serialize(serialType, commitRequest);
            operEntity.setBody(body);

            // add auth info
            addAuthInfo(operEntity, ak, sk);

            // to send
            DmsCallBack<OperEntity> createDmsCallBack = createCommitCallBack(callback);
            DmsTask<OperEntity> task = new DmsTask<OperEntity>(operEntity, createDmsCallBack);
            return send(task);
        } catch (Exception e) {
            LOG.error("Consume msg error: " + e.getMessage());
            throw new DmsClientException(e.getMessage());
        }
    }

    @Override
    public void commitAsyn(String projectId, String ak, String sk, String queueId, String groupId,
                           DmsCommitRequest commitRequest, DmsCallBack<DmsCommitResult> callback) {
        try {
            // Errors from validation or sending go to callback.fail rather than being thrown to
            // the caller.
            doCommit(projectId, ak, sk, queueId, groupId, commitRequest, callback);
        } catch (Exception e) {
            callback.fail(e);
        }
    }

    public ConsumeMode getConsumeMode() {
        return consumeMode;
    }

    @Override
    public void setConsumeMode(ConsumeMode consumeMode) {
        // Example: on a fresh instance, setConsumeMode(BROADCAST) sets autoCommit to true; a later
        // setConsumeMode(MULTICAST) sets it back to false.
        this.consumeMode = consumeMode;
        // With BROADCAST, autoCommit defaults to true only if setAutoCommit was never called, and
        // switching back to MULTICAST drops that default again. Calling setAutoCommit(false)
        // before switching to BROADCAST therefore keeps it false.
        if (ConsumeMode.isBroadcast(this.consumeMode)) {
            // use default value
            if (!isUserSetAutoCommit) {
                autoCommit = true;
            }
        } else if (!isUserSetAutoCommit) {
            // Resetting to false keeps doConsume's MULTICAST check from rejecting requests after a
            // switch away from broadcast.
            autoCommit = false;
        }
    }

    public String getConsumeId() {
        return consumeId;
    }

    @Override
    public void setConsumeId(String consumeId) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new IllegalArgumentException("consume id cannot be null or empty.");
        }
        // Stored trimmed, so surrounding spaces are never sent in the consume ID header.
        this.consumeId = consumeId.trim();
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
        // The flag is never cleared, so after any call here setConsumeMode no longer changes
        // autoCommit.
        isUserSetAutoCommit = true;
    }

    /**
     * Commit counterpart of createConsumeCallBack: null yields no callback, otherwise the reply is
     * decoded to a DmsCommitResult before reaching the caller.
     */
    private DmsCallBack<OperEntity> createCommitCallBack(final DmsCallBack<DmsCommitResult> callback) {
        if (callback == null) {
            return null;
        }
        DmsCallBack<OperEntity> innerCallBack = new DmsCallBack<OperEntity>() {
            @Override
            public void success(OperEntity data) {
                try {
                    String strTmp = SerializeManager.deserialize(serialType, data.getBody(), String.class);
                    DmsCommitResult result = SerializeManager
                            .deserialize(serialType, strTmp.getBytes(Constant.UTF8), DmsCommitResult.class);
                    // Decoding exceptions above skip this call and go to callback.fail below.
                    callback.success(result);
                } catch (Exception e) {
                    LOG.error("Commit msg error: " + e.getMessage());
                    callback.fail(e);
                }
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }

            @Override
            public boolean isBlocked() {
                return callback.isBlocked();
            }
        };
        return innerCallBack;
    }

    /**
     * Rejects a null request and checks each commit item; a request with an empty message list
     * passes.
     */
    private void checkCommitRequest(DmsCommitRequest commitRequest) {
        if (commitRequest == null) {
            throw new IllegalArgumentException("Commit request cannot be null.");
        }
        for (DmsCommitItem commitItem : commitRequest.getMessage()) {
            if (StringUtils.isEmpty(commitItem.getHandler())) {
                // Every item must carry a non-empty handler.
                throw new IllegalArgumentException("Commit handler cannot be null or empty.");
            }
            if (ConsumeMode.isBroadcast(consumeMode) && commitItem.isRedeliver()) {
                // Redelivery is refused for any item when the instance is in broadcast mode.
                throw new IllegalArgumentException("Broadcast does not support redeliver.");
            }
        }
    }
}
