package com.huawei.dms.client.consume;

import com.huawei.dms.client.DmsCallBack;
import com.huawei.dms.client.DmsClient;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;
import com.huawei.dms.protocol.consume.entity.DmsConsumeConfig;
import com.huawei.dms.protocol.consume.entity.DmsConsumeRecord;

import java.util.List;

// 只适应于mq模式的队列
public interface MqConsumer extends DmsClient {
    /**
     * 同步接口；用于mq方式的消费
     *
     * @param queueId 队列ID
     * @param groupId 消费组ID
     * @param config  消费配置
     * @return 消费到的消息列表
     */
    public List<DmsConsumeRecord> consume(String queueId, String groupId, DmsConsumeConfig config);

    /**
     * 异步接口；用于mq方式的消费
     *
     * @param queueId  队列ID
     * @param groupId  消费组ID
     * @param config   消费配置
     * @param callback 回调
     */
    public void consumeAsyn(String queueId, String groupId, DmsConsumeConfig config, DmsCallBack<List<DmsConsumeRecord>> callback);

    /**
     * 同步接口；用于mq方式的消息确认
     *
     * @param queueId       队列ID
     * @param groupId       消费组ID
     * @param commitRequest 确认请求
     * @return 确认结果
     */
    public DmsCommitResult commit(String queueId, String groupId, DmsCommitRequest commitRequest);

    /**
     * 异步接口；用于mq方式的消息确认
     *
     * @param queueId       队列ID
     * @param groupId       消费组ID
     * @param commitRequest 确认请求
     * @param callback      回调
     */
    public void commitAsyn(String queueId, String groupId, DmsCommitRequest commitRequest, DmsCallBack<DmsCommitResult> callback);

}
