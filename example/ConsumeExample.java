/*
 * Runs one consume-then-commit round on the queue named by the first argument (default "queue-1")
 * in group "group-1". It starts a consumer and prints each fetched body as UTF-8 with its
 * redelivery count. It gathers every message's handler into one request, commits them in a single
 * call, prints the success and failure counts, and stops the consumer.
 */
import com.huawei.dms.client.consume.DmsConsumer;
import com.huawei.dms.client.consume.DmsConsumerImpl;
import com.huawei.dms.client.entity.DmsConsumeResult;
import com.huawei.dms.protocol.consume.entity.DmsCommitItem;
import com.huawei.dms.protocol.consume.entity.DmsCommitRequest;
import com.huawei.dms.protocol.consume.entity.DmsCommitResult;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Consumes the messages of a queue with the credentials of dms.client.properties, commits them and
 * stops.
 */
public class ConsumeExample {
    public static void main(String[] args) {
        // Print a failure and end with a non-zero status.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        String queue = args.length > 0 ? args[0] : "queue-1";
        DmsConsumer consumer = new DmsConsumerImpl();
        consumer.start();

        List<DmsConsumeResult> results = consumer.consume(queue, "group-1");
        DmsCommitRequest commitRequest = new DmsCommitRequest();
        for (DmsConsumeResult result : results) {
            System.out.println("message: " + new String(result.getMessage().getBody(), StandardCharsets.UTF_8)
                    + ", redelivered " + result.getRedeliverTimes() + " times");
            DmsCommitItem item = new DmsCommitItem();
            // Only the handler is set, so redeliver keeps its default of false and each item
            // acknowledges its message rather than handing it back.
            item.setHandler(result.getHandler());
            commitRequest.getMessage().add(item);
        }

        // Queue and group match the consume call that produced the handlers. An empty results list
        // still sends a request, with no items.
        DmsCommitResult commitResult = consumer.commit(queue, "group-1", commitRequest);
        System.out.println("committed: " + commitResult.getSuccess() + ", failed: " + commitResult.getFail());

        consumer.stop();
        // The library's threads are not daemons.
        System.exit(0);
    }
}
