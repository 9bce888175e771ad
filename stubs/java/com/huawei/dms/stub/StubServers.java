/*
 * Starts the stand-in servers of stubs/ (see DmsServerStub and IamServerStub) with the settings
 * file named by the first argument, stubs/stub.properties by default. Run from the repository's
 * root.
 */
package com.huawei.dms.stub;

import com.huawei.dms.client.utils.Log4jUtils;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubServers {
    private static final Logger LOG = LoggerFactory.getLogger(StubServers.class);

    public static void main(String[] args) throws Exception {
        Log4jUtils.init();
        Properties settings = load(args.length > 0 ? args[0] : "stubs/stub.properties");
        // Further arguments name=value override single settings, e.g. dms.ssl=true.
        for (int i = 1; i < args.length; i++) {
            String[] setting = args[i].split("=", 2);
            settings.setProperty(setting[0], setting[1]);
        }
        Vertx vertx = Vertx.vertx();
        LOG.info("message service stand-in listening on localhost:{}", new DmsServerStub(vertx, settings).start());
        LOG.info("identity service stand-in listening on https://localhost:{}", new IamServerStub(vertx, settings).start());
    }

    public static Properties load(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    /**
     * Starts a server's listen and waits for it; returns the port it listens on.
     */
    static <T> int listen(Consumer<Handler<AsyncResult<T>>> listen, ToIntFunction<T> actualPort) throws Exception {
        CompletableFuture<Integer> listening = new CompletableFuture<>();
        listen.accept(res -> {
            if (res.succeeded()) {
                listening.complete(actualPort.applyAsInt(res.result()));
            } else {
                listening.completeExceptionally(res.cause());
            }
        });
        return listening.get(10, TimeUnit.SECONDS);
    }

    /**
     * The accepted key pairs of "credentials": ak:sk, comma-separated.
     */
    static Map<String, String> secretKeys(Properties settings) {
        Map<String, String> secretKeys = new HashMap<>();
        for (String pair : settings.getProperty("credentials").split(",")) {
            String[] keys = pair.trim().split(":", 2);
            secretKeys.put(keys[0], keys[1]);
        }
        return secretKeys;
    }
}
