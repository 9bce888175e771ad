package com.huawei.dms.client.consume;

import com.huawei.dms.client.DmsCallBack;
import com.huawei.dms.client.DmsClient;
import com.huawei.dms.client.entity.DmsConsumeResult;
import com.huawei.dms.protocol.consume.entity.ConsumeMode;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;

import java.util.List;

/**
 * DMS client Consumer API
 */
public interface DmsConsumer extends DmsClient {

    /**
     * To consume messages. This method will block until result returned or exception occurred.
     *
     * @param projectId Project ID
     * @param ak        Access Key
     * @param sk        Secret Key
     * @param queueId   Queue ID
     * @param groupId   Group ID
     * @param maxMsgs   The max number of messages
     * @param timeWait  The max time to wait if no messages to return
     * @return the list messages got from server
     */
    List<DmsConsumeResult> consume(String projectId, String ak, String sk, String queueId, String groupId,
                                   int maxMsgs, int timeWait);

    /**
     * To consume messages. This method will block until result returned or exception occurred.
     * The default maxMsgs and timeWait will take effect.
     *
     * @param projectId Project ID
     * @param ak        Access Key
     * @param sk        Secret Key
     * @param queueId   Queue ID
     * @param groupId   Group ID
     * @return the list messages got from server
     */
    List<DmsConsumeResult> consume(String projectId, String ak, String sk, String queueId, String groupId);

    /**
     * To consume messages. This method will block until result returned or exception occurred.
     *
     * @param queueId  Queue ID
     * @param groupId  Group ID
     * @param maxMsgs  The max number of messages
     * @param timeWait The max time to wait if no messages to return
     * @return the list messages got from server
     */
    List<DmsConsumeResult> consume(String queueId, String groupId, int maxMsgs, int timeWait);

    /**
     * To consume messages. This method will block until result returned or exception occurred.
     * The default maxMsgs and timeWait will take effect.
     *
     * @param queueId Queue ID
     * @param groupId Group ID
     * @return the list messages got from server
     */
    List<DmsConsumeResult> consume(String queueId, String groupId);

    /**
     * To consume message asynchronously. It will return immediately after the request added to the sending queue. And
     * when the response received, the callback will be called with the response.
     *
     * @param projectId Project ID
     * @param ak        Access Key
     * @param sk        Secret Key
     * @param queueId   Queue ID
     * @param groupId   Group ID
     * @param maxMsgs   The max number of messages
     * @param timeWait  The max time to wait if no messages to return
     * @param callback  The callback function
     */
    void consumeAsyn(String projectId, String ak, String sk, String queueId, String groupId,
                     int maxMsgs, int timeWait, DmsCallBack<List<DmsConsumeResult>> callback);

    /**
     * To consume message asynchronously. It will return immediately after the request added to the sending queue. And
     * when the response received, the callback will be called with the response. The default maxMsgs and timeWait will
     * take effect.
     *
     * @param projectId Project ID
     * @param ak        Access Key
     * @param sk        Secret Key
     * @param queueId   Queue ID
     * @param groupId   Group ID
     * @param callback  The callback function
     */
    void consumeAsyn(String projectId, String ak, String sk, String queueId, String groupId,
                     DmsCallBack<List<DmsConsumeResult>> callback);

    /**
     * To consume messages asynchronously. It will return immediately after the request added to the sending queue. And
     * when the response received, the callback will be called with the response.
     *
     * @param queueId  Queue ID
     * @param groupId  Group ID
     * @param maxMsgs  The max number of messages
     * @param timeWait The max time to wait if no messages to return
     * @param callback The callback function
     */
    void consumeAsyn(String queueId, String groupId, int maxMsgs, int timeWait,
                     DmsCallBack<List<DmsConsumeResult>> callback);

    /**
     * To consume messages asynchronously. It will return immediately after the request added to the sending queue. And
     * when the response received, the callback will be called with the response. The default maxMsgs and timeWait will
     * take effect.
     *
     * @param queueId  Queue ID
     * @param groupId  Group ID
     * @param callback The callback function
     */
    void consumeAsyn(String queueId, String groupId, DmsCallBack<List<DmsConsumeResult>> callback);

    /**
     * To commit the consume message to server. This method will block until result returned or exception occurred.
     *
     * @param projectId     Project ID
     * @param ak            Access Key
     * @param sk            Secret Key
     * @param queueId       Queue ID
     * @param groupId       Group ID
     * @param commitRequest Commit request including messages definitions and properties
     * @return the result of the commit
     */
    DmsCommitResult commit(String projectId, String ak, String sk, String queueId, String groupId,
                           DmsCommitRequest commitRequest);

    /**
     * To commit the consume message to server. This method will block until result returned or exception occurred.
     *
     * @param queueId       Queue ID
     * @param groupId       Group ID
     * @param commitRequest Commit request including messages definitions and properties
     * @return the result of the commit
     */
    DmsCommitResult commit(String queueId, String groupId, DmsCommitRequest commitRequest);

    /**
     * To commit message asynchronously. It will return immediately after the request added to the sending
     * queue. And when the response received, the callback will be called with the response.
     *
     * @param projectId     Project ID
     * @param ak            Access Key
     * @param sk            Secret Key
     * @param queueId       Queue ID
     * @param groupId       Group ID
     * @param commitRequest Commit request including messages definitions and properties
     * @param callback      The callback function
     */
    void commitAsyn(String projectId, String ak, String sk, String queueId, String groupId,
                    DmsCommitRequest commitRequest, DmsCallBack<DmsCommitResult> callback);

    /**
     * To commit message asynchronously. It will return immediately after the request added to the sending
     * queue. And when the response received, the callback will be called with the response.
     *
     * @param queueId       Queue ID
     * @param groupId       Group ID
     * @param commitRequest Commit request including messages definitions and properties
     * @param callback      The callback function
     */
    void commitAsyn(String queueId, String groupId, DmsCommitRequest commitRequest,
                    DmsCallBack<DmsCommitResult> callback);

    /**
     * To set consumeId. consumeId is used to fetch messages
     *
     * @param consumeId Consume ID
     */
    void setConsumeId(String consumeId);

    /**
     * To set consume mode.
     *
     * @param consumeMode Consume mode(MULTICAST or BROADCAST)
     */
    void setConsumeMode(ConsumeMode consumeMode);

    /**
     * To set auto commit flag.
     * Only available in BROADCAST mode. If BROADCAST mode is set and this method has not been called,
     * auto commit defaults to "true".
     *
     * @param autoCommit Whether consumed messages are committed automatically
     */
    void setAutoCommit(boolean autoCommit);
}
