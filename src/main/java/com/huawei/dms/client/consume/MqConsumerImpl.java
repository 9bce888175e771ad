/*
 * Client for consuming and committing messages. Each public method checks topic and group, then
 * packs the request into an OperEntity with an operation code, topic and group header fields and a
 * body serialized with the inherited serialType, and hands a DmsTask to the inherited send. The
 * blocking variants pass no callback, wait on the returned future for the configured request
 * timeout, then decode the reply body. The asynchronous variants wrap the caller's typed callback
 * in an OperEntity callback that decodes the reply and forwards success or failure.
 */
package com.huawei.dms.client.consume;

import com.huawei.dms.client.DmsAbstractClient;
import com.huawei.dms.client.DmsCallBack;
import com.huawei.dms.client.DmsRequestFuture;
import com.huawei.dms.client.DmsTask;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.transport.DmsNetClient;
import com.huawei.dms.client.transport.DmsNetClientFactory;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;
import com.huawei.dms.protocol.consume.entity.DmsConsumeConfig;
import com.huawei.dms.protocol.consume.entity.DmsConsumeRecord;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerializeManager;
import com.huawei.dms.protocol.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqConsumerImpl extends DmsAbstractClient implements MqConsumer {
    /**
     * Header keys under which doConsume and doCommit put the target topic and consumer group.
     */
    private static final String TOPIC_PARAM = "topic";
    private static final String GROUP_PARAM = "group";
    private static final Logger LOG = LoggerFactory.getLogger(MqConsumerImpl.class);
    /**
     * Builds its network client from DmsNetClientFactory; the other constructor takes one supplied
     * by the caller.
     */
    public MqConsumerImpl() {
        this(DmsNetClientFactory.createNetClient());
    }
    
    public MqConsumerImpl(DmsNetClient netClient) {
        super(netClient);
    }
    
    @Override
    public List<DmsConsumeRecord> consume(String topic, String group, DmsConsumeConfig consumeConfig) {
        // Exceptions from doConsume pass through unwrapped because this call sits outside the try,
        // including IllegalArgumentException for a blank topic or group or a null config; the null
        // callback means the reply is read only through this future.
        DmsRequestFuture<OperEntity> future = doConsume(topic, group, consumeConfig, null);
        try {
            // A reply slower than DmsClientConfig.getRequestTimeout() milliseconds ends the wait
            // with an exception, which the catch wraps in DmsClientException keeping the cause, as
            // it does for interruption and an undecodable body.
            OperEntity operEntity = future.get(DmsClientConfig.getRequestTimeout(), TimeUnit.MILLISECONDS);
            return SerializeManager.deserialize(serialType, operEntity.getBody(), List.class, DmsConsumeRecord.class);
        } catch (Exception e) {
            throw new DmsClientException(e.getMessage(), e);
        }
    }
    
    @Override
    public void consumeAsyn(String topic, String group, DmsConsumeConfig consumeConfig,
        DmsCallBack<List<DmsConsumeRecord>> callback) {
        try {
            // Any exception raised while building or sending the request, such as a blank topic,
            // goes to callback.fail instead of being thrown; the reply itself arrives later
            // through the wrapper from createConsumeCallBack.
            doConsume(topic, group, consumeConfig, callback);
        } catch (Exception e) {
            callback.fail(e);
        }
    }
    
    @Override
    public DmsCommitResult commit(String topic, String group, DmsCommitRequest commitRequest) {
        // Same flow as consume, but argument errors from doCommit are DmsClientException rather
        // than IllegalArgumentException.
        DmsRequestFuture<OperEntity> future = doCommit(topic, group, commitRequest, null);
        try {
            OperEntity operEntity = future.get(DmsClientConfig.getRequestTimeout(), TimeUnit.MILLISECONDS);
            return SerializeManager.deserialize(serialType, operEntity.getBody(), DmsCommitResult.class);
        } catch (Exception e) {
            throw new DmsClientException(e.getMessage(), e);
        }
    }
    
    @Override
    public void commitAsyn(String topic, String group, DmsCommitRequest commitRequest,
        DmsCallBack<DmsCommitResult> callback) {
        try {
            // As in consumeAsyn, errors raised before the request is sent go to callback.fail.
            doCommit(topic, group, commitRequest, callback);
        } catch (Exception e) {
            callback.fail(e);
        }
    }
    
    private DmsRequestFuture<OperEntity> doConsume(String topic, String group, DmsConsumeConfig consumeConfig,
        DmsCallBack<List<DmsConsumeRecord>> callback) {
        // Both values go to checkStringEmpty; the request is refused before any entity is built
        // when it reports either as empty.
        if (StringUtils.checkStringEmpty(topic, group)) {
            throw new IllegalArgumentException("topic or group cannot be null or empty");
        }
        
        if (consumeConfig == null) {
            throw new IllegalArgumentException("consumeConfig cannot be null");
        }
        
        OperEntity operEntity = new OperEntity(Operation.CONSUME, serialType, DmsClientConfig.getClientId());
        operEntity.addHeadField(TOPIC_PARAM, topic);
        operEntity.addHeadField(GROUP_PARAM, group);
        // Serialization and send failures are logged and rethrown as DmsClientException carrying
        // only the message, without the original cause.
        try {
            byte[] body = SerializeManager.serialize(serialType, consumeConfig);
            operEntity.setBody(body);
        
            // Null when called from consume, so the task then carries no callback.
            DmsCallBack<OperEntity> createDmsCallBack = createConsumeCallBack(callback);
            DmsTask<OperEntity> task = new DmsTask<OperEntity>(operEntity, createDmsCallBack);
            return send(task);
        } catch (Exception e) {
            LOG.error("Consume msg error: " + e.getMessage());
            throw new DmsClientException(e.getMessage());
        }
    }

    private DmsRequestFuture<OperEntity> doCommit(String topic, String group, DmsCommitRequest commitRequest,
        DmsCallBack<DmsCommitResult> callback) {
        if (StringUtils.checkStringEmpty(topic, group)) {
            throw new DmsClientException("topic or group cannot be null or empty");
        }
        
        // A commit must name at least one message, so an empty list from getMessage() is refused
        // before anything is sent.
        if (commitRequest == null || commitRequest.getMessage().isEmpty()) {
            throw new DmsClientException("commitRequest or commit messages cannot be null or empty");
        }
        OperEntity operEntity = new OperEntity(Operation.COMMIT, serialType, DmsClientConfig.getClientId());
        operEntity.addHeadField(TOPIC_PARAM, topic);
        operEntity.addHeadField(GROUP_PARAM, group);
        try {
            byte[] body = SerializeManager.serialize(serialType, commitRequest);
            operEntity.setBody(body);

            DmsCallBack<OperEntity> createDmsCallBack = createCommitCallBack(callback);
            DmsTask<OperEntity> task = new DmsTask<OperEntity>(operEntity, createDmsCallBack);
            return send(task);
        } catch (Exception e) {
            LOG.error("Consume msg error: " + e.getMessage());
            throw new DmsClientException(e.getMessage());
        }
    }
    
    private DmsCallBack<OperEntity> createConsumeCallBack(DmsCallBack<List<DmsConsumeRecord>> callback) {
        // No caller callback means a synchronous call, so no adapter is built.
        if (callback == null) {
            return null;
        }
        
        DmsCallBack<OperEntity> opCallBack = new DmsCallBack<OperEntity>() {
            @Override
            public void success(OperEntity data) {
                try {
                    // Decoding happens inside the callback so that a malformed reply body reaches
                    // callback.fail instead of propagating out of success.
                    List<DmsConsumeRecord> result = SerializeManager.deserialize(serialType, data.getBody(),
                        ArrayList.class, DmsConsumeRecord.class);
                    callback.success(result);
                } catch (Exception e) {
                    LOG.error("Consume msg error: " + e.getMessage());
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
        
        return opCallBack;
    }
    
    private DmsCallBack<OperEntity> createCommitCallBack(DmsCallBack<DmsCommitResult> callback) {
        // Mirrors createConsumeCallBack, but decodes the reply body as a single DmsCommitResult.
        if (callback == null) {
            return null;
        }
        
        DmsCallBack<OperEntity> opCallBack = new DmsCallBack<OperEntity>() {
            @Override
            public void success(OperEntity data) {
                try {
                    DmsCommitResult result = SerializeManager.deserialize(serialType, data.getBody(), DmsCommitResult.class);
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

        return opCallBack;
    }
}
