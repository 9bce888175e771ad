/*
 * Stand-in for the message service's server, which is not to be had here. A Vert.x NetServer on
 * localhost that speaks the library's wire protocol (framed by DmsVertxNetSocket, packages parsed
 * and written by OperEntity) and keeps queues, consumer groups and their pending messages in
 * memory. Settings: see stubs/stub.properties.
 */
package com.huawei.dms.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.dms.protocol.Operation;
import com.huawei.dms.protocol.ProtocolConstant;
import com.huawei.dms.protocol.consume.entity.ConsumeMode;
import com.huawei.dms.protocol.consume.entity.DmsCommitItem;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;
import com.huawei.dms.protocol.consume.entity.DmsConsumeConfig;
import com.huawei.dms.protocol.consume.entity.DmsConsumeRecord;
import com.huawei.dms.protocol.consume.entity.DmsMessageHandler;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.serial.SerializeManager;
import com.huawei.dms.protocol.utils.JsonUtils;
import com.huawei.dms.protocol.utils.TcpSignUtils;
import com.huawei.dms.protocol.vertx.DmsVertxNetSocket;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.NetServer;
import io.vertx.core.net.NetServerOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmsServerStub {
    private static final Logger LOG = LoggerFactory.getLogger(DmsServerStub.class);
    private static final int MAX_PACKAGE_SIZE = 4 * 1024 * 1024;

    private final Vertx vertx;
    private final Properties settings;
    private final Map<String, String> secretKeys;
    /**
     * Queue or topic name to its messages; a message's id is its index.
     */
    private final Map<String, List<JsonNode>> queues = new LinkedHashMap<>();
    /**
     * Queue name + "|" + subscriber (the group, or group/consumeId in BROADCAST) to its state.
     */
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private NetServer server;

    public DmsServerStub(Vertx vertx, Properties settings) throws IOException {
        this.vertx = vertx;
        this.settings = settings;
        this.secretKeys = StubServers.secretKeys(settings);
        JsonNode all = JsonUtils.readValue(Files.readAllBytes(Paths.get(settings.getProperty("dms.messages"))),
                JsonNode.class);
        all.fields().forEachRemaining(queue -> {
            List<JsonNode> messages = new ArrayList<>();
            queue.getValue().forEach(messages::add);
            queues.put(queue.getKey(), messages);
        });
    }

    /**
     * Listens on dms.port (0 for a free one) and returns the port.
     */
    public int start() throws Exception {
        NetServerOptions options = new NetServerOptions().setHost("localhost")
                .setPort(Integer.parseInt(settings.getProperty("dms.port")));
        if (Boolean.parseBoolean(settings.getProperty("dms.ssl"))) {
            options.setSsl(true).setKeyStoreOptions(new JksOptions().setPath(settings.getProperty("ssl.keystore.path"))
                    .setPassword(settings.getProperty("ssl.keystore.pwd")));
            if (Boolean.parseBoolean(settings.getProperty("dms.ssl.client.auth"))) {
                options.setClientAuth(ClientAuth.REQUIRED).setTrustStoreOptions(new JksOptions()
                        .setPath(settings.getProperty("ssl.truststore.path"))
                        .setPassword(settings.getProperty("ssl.truststore.pwd")));
            }
        }
        server = vertx.createNetServer(options).connectHandler(netSocket -> {
            DmsVertxNetSocket socket = new DmsVertxNetSocket(netSocket, MAX_PACKAGE_SIZE, MAX_PACKAGE_SIZE);
            socket.exceptionHandler(t -> LOG.warn("socket error: {}", t.getMessage()));
            socket.handler(buffer -> handle(socket, new OperEntity(buffer.getBytes())));
        });
        return StubServers.<NetServer>listen(handler -> server.listen(handler), NetServer::actualPort);
    }

    public void stop() {
        server.close();
    }

    private void handle(DmsVertxNetSocket socket, OperEntity request) {
        try {
            if (request.getOperation() == Operation.CONSUME_MESSAGES) {
                checkAuth(request);
                int timeWait = (Integer) request.getHeadField("time_wait");
                BodyWriter consumed = () -> SerializeManager.serialize(request.getSerialType(), consumeMessages(request));
                if (!hasReady(queueOf(request, "queueId"), subscriberOf(request)) && timeWait > 0) {
                    // Nothing to hand out yet: look once more when the consumer's wait is over.
                    vertx.setTimer(TimeUnit.SECONDS.toMillis(timeWait), id -> reply(socket, request, 200, consumed));
                    return;
                }
                reply(socket, request, 200, consumed);
            } else if (request.getOperation() == Operation.COMMIT_MESSAGES) {
                checkAuth(request);
                DmsCommitRequest commitRequest = SerializeManager.deserialize(request.getSerialType(),
                        request.getBody(), DmsCommitRequest.class);
                DmsCommitResult result = commit(queueOf(request, "queueId"), (String) request.getHeadField("groupId"),
                        subscriberOf(request), commitRequest);
                String json = new String(JsonUtils.writeValueAsBytes(result), StandardCharsets.UTF_8);
                reply(socket, request, 200, () -> SerializeManager.serialize(request.getSerialType(), json));
            } else if (request.getOperation() == Operation.CONSUME) {
                DmsConsumeConfig config = SerializeManager.deserialize(request.getSerialType(), request.getBody(),
                        DmsConsumeConfig.class);
                String topic = queueOf(request, "topic");
                String group = (String) request.getHeadField("group");
                List<DmsConsumeRecord> records = new ArrayList<>();
                for (Delivery delivery : fetch(topic, group, group, null, config.getMaxMsgs(), false)) {
                    DmsConsumeRecord record = new DmsConsumeRecord();
                    record.setHandler(delivery.handler);
                    JsonNode body = delivery.message.get("body");
                    record.setBody(body.isTextual() ? body.asText().getBytes(StandardCharsets.UTF_8)
                            : JsonUtils.writeValueAsBytes(body));
                    record.setAttributes(JsonUtils.readValue(
                            JsonUtils.writeValueAsBytes(delivery.message.get("attributes")), Map.class));
                    records.add(record);
                }
                reply(socket, request, 200, () -> SerializeManager.serialize(request.getSerialType(), records));
            } else {
                DmsCommitRequest commitRequest = SerializeManager.deserialize(request.getSerialType(),
                        request.getBody(), DmsCommitRequest.class);
                String group = (String) request.getHeadField("group");
                DmsCommitResult result = commit(queueOf(request, "topic"), group, group, commitRequest);
                reply(socket, request, 200, () -> SerializeManager.serialize(request.getSerialType(), result));
            }
        } catch (StubError e) {
            reply(socket, request, e.status, () -> SerializeManager.serialize(request.getSerialType(), e.getMessage()));
        } catch (Exception e) {
            reply(socket, request, 400, () -> SerializeManager.serialize(request.getSerialType(),
                    "bad request: " + e.getMessage()));
        }
    }

    private void checkAuth(OperEntity request) {
        String sk = secretKeys.get((String) request.getHeadField("ak"));
        if (sk == null || !TcpSignUtils.signRequest(request, sk).equals(request.getHeadField("ak-sk-sign"))) {
            throw new StubError(401, "authentication failed: unknown access key or wrong signature");
        }
    }

    private String queueOf(OperEntity request, String field) {
        String queue = (String) request.getHeadField(field);
        if (!queues.containsKey(queue)) {
            throw new StubError(404, "queue not found: " + queue);
        }
        return queue;
    }

    /**
     * In BROADCAST every consume id keeps its own place in the queue; in MULTICAST the group shares
     * one.
     */
    private static String subscriberOf(OperEntity request) {
        ConsumeMode mode = ConsumeMode.values()[(Integer) request.getHeadField("consumeMode")];
        String group = (String) request.getHeadField("groupId");
        return ConsumeMode.isBroadcast(mode) ? group + "/" + request.getHeadField("consumeId") : group;
    }

    /**
     * The reply body of CONSUME_MESSAGES: the JSON text of the list of {handler, message}, each
     * message exactly as the messages file gives it.
     */
    private String consumeMessages(OperEntity request) throws IOException {
        boolean autoCommit = Boolean.TRUE.equals(request.getHeadField("autoCommit"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Delivery delivery : fetch(queueOf(request, "queueId"), (String) request.getHeadField("groupId"),
                subscriberOf(request), (String) request.getHeadField("consumeId"),
                (Integer) request.getHeadField("max_msgs"), autoCommit)) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("handler", delivery.handler);
            result.put("message", delivery.message);
            results.add(result);
        }
        return new String(JsonUtils.writeValueAsBytes(results), StandardCharsets.UTF_8);
    }

    private synchronized boolean hasReady(String queue, String subscriber) {
        return !subscription(queue, subscriber).ready.isEmpty();
    }

    private Subscription subscription(String queue, String subscriber) {
        return subscriptions.computeIfAbsent(queue + "|" + subscriber, k -> {
            Subscription subscription = new Subscription();
            for (long id = 0; id < queues.get(queue).size(); id++) {
                subscription.ready.add(new long[] {id, 0});
            }
            return subscription;
        });
    }

    /**
     * Hands out at most max ready messages; each stays pending until committed, unless autoCommit.
     */
    private synchronized List<Delivery> fetch(String queue, String group, String subscriber, String consumeId,
                                              int max, boolean autoCommit) throws IOException {
        Subscription subscription = subscription(queue, subscriber);
        List<Delivery> deliveries = new ArrayList<>();
        while (deliveries.size() < max && !subscription.ready.isEmpty()) {
            long[] next = subscription.ready.poll();
            DmsMessageHandler handler = new DmsMessageHandler();
            handler.setQueueId(queue);
            handler.setGroupId(group);
            handler.setConsumeId(consumeId);
            handler.setMessageId(next[0]);
            handler.setRedeliverTimes((int) next[1]);
            if (!autoCommit) {
                subscription.pending.put(next[0], (int) next[1]);
            }
            deliveries.add(new Delivery(Base64.getEncoder().encodeToString(JsonUtils.writeValueAsBytes(handler)),
                    queues.get(queue).get((int) next[0])));
        }
        return deliveries;
    }

    /**
     * Acknowledges each pending message, or puts it back with its redeliver count raised by one;
     * an unknown or already committed handler counts as failed.
     */
    private synchronized DmsCommitResult commit(String queue, String group, String subscriber,
                                                DmsCommitRequest request) {
        Subscription subscription = subscription(queue, subscriber);
        DmsCommitResult result = new DmsCommitResult();
        for (DmsCommitItem item : request.getMessage()) {
            DmsMessageHandler handler;
            try {
                handler = JsonUtils.readValue(Base64.getDecoder().decode(item.getHandler()), DmsMessageHandler.class);
            } catch (Exception e) {
                result.setFail(result.getFail() + 1);
                continue;
            }
            Integer pendingTimes = subscription.pending.get(handler.getMessageId());
            if (!queue.equals(handler.getQueueId()) || !group.equals(handler.getGroupId())
                    || pendingTimes == null || pendingTimes != handler.getRedeliverTimes()) {
                result.setFail(result.getFail() + 1);
                continue;
            }
            subscription.pending.remove(handler.getMessageId());
            if (item.isRedeliver()) {
                subscription.ready.add(new long[] {handler.getMessageId(), pendingTimes + 1});
            }
            result.setSuccess(result.getSuccess() + 1);
        }
        return result;
    }

    private void reply(DmsVertxNetSocket socket, OperEntity request, int status, BodyWriter body) {
        if (ProtocolConstant.MSG_ONE_WAY_FLAG.equals(request.getHeadField("mt"))) {
            return;
        }
        try {
            request.setBody(body.write());
            request.addHeadField("status", status);
        } catch (Exception e) {
            request.setBody(null);
            request.addHeadField("status", 500);
        }
        socket.write(Buffer.buffer(request.getBytes()));
    }

    private interface BodyWriter {
        byte[] write() throws Exception;
    }

    private static class Subscription {
        /**
         * {message id, redeliver times} of the messages not yet handed out.
         */
        final Deque<long[]> ready = new ArrayDeque<>();
        /**
         * Message id to redeliver times of the messages handed out and not yet committed.
         */
        final Map<Long, Integer> pending = new HashMap<>();
    }

    private static class Delivery {
        final String handler;
        final JsonNode message;

        Delivery(String handler, JsonNode message) {
            this.handler = handler;
            this.message = message;
        }
    }

    private static class StubError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        StubError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }
}
