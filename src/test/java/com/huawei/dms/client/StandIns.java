package com.huawei.dms.client;

import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.stub.DmsServerStub;
import com.huawei.dms.stub.StubServers;

import io.vertx.core.Vertx;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;

/**
 * Starts the stand-ins of stubs/ in-process on free ports and points the client config at them.
 */
public class StandIns {
    public static final Vertx VERTX = Vertx.vertx();

    /**
     * A callback that completes the future with the result, or exceptionally with the failure.
     */
    public static <T> DmsCallBack<T> completing(CompletableFuture<T> future, boolean blocked) {
        return new DmsCallBack<T>() {
            @Override
            public boolean isBlocked() {
                return blocked;
            }

            @Override
            public void success(T res) {
                future.complete(res);
            }

            @Override
            public void fail(Throwable t) {
                future.completeExceptionally(t);
            }
        };
    }

    /**
     * Starts a message-service stand-in with stubs/stub.properties and the given overrides, then
     * loads the client config with the stand-in's port and the given client properties.
     */
    public static DmsServerStub startDms(Properties stubOverrides, Properties clientProps) throws Exception {
        Properties settings = StubServers.load("stubs/stub.properties");
        settings.setProperty("dms.port", "0");
        settings.putAll(stubOverrides);
        DmsServerStub stub = new DmsServerStub(VERTX, settings);
        Properties props = new Properties();
        props.putAll(clientProps);
        props.setProperty("dms.server.port", String.valueOf(stub.start()));
        DmsClientConfig.initConfig(props);
        return stub;
    }
}
