/*
 * Sends HTTP POST requests through one Vert.x instance, with one cached HttpClient per scheme kept
 * in CacheManager. The public postAsyn overloads resolve a client and a request, then the private
 * overload sets headers, the timeout and the handlers and sends the body. The callback gets
 * success only after the whole body arrives, through ResponseHandler and BodyHandler, while errors
 * and timeouts reach it through ExceptionHandler. The postSyn overloads wrap that async path in a
 * CompletableFuture and block on it. close clears the client cache and closes the Vert.x instance.
 */
package com.huawei.dms.client.utils;

import com.huawei.dms.client.DmsCallBack;
import com.huawei.dms.client.DmsNonBlockedCallBack;
import com.huawei.dms.client.cache.CacheManager;
import com.huawei.dms.client.config.DmsClientConfig;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class HttpUtil {
    
    /**
     * A suffix is appended to form HTTP_CLIENT_KEY_HTTPS or HTTP_CLIENT_KEY_HTTP, so SSL and plain
     * clients are cached apart.
     */
    private static final String HTTP_CLIENT_KEY = "HTTP_CLIENT_KEY";

    private static final Object OBJ_LOCK = new Object();
    
    private static final CacheManager CACHE_MANAGER = CacheManager.getInstance();
    
    /**
     * Created once at class load and shared by every client this class creates.
     */
    private static final Vertx VERTX;
    
    static {
        VertxOptions vertxOptions = new VertxOptions();
        // with a debugger attached, effectively disable the blocked thread checker
        boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp") >= 0;
        if (isDebug) {
            // The interval is in milliseconds, so Integer.MAX_VALUE is about 24 days and no
            // blocked-thread warning appears while stepping in a debugger.
            vertxOptions.setBlockedThreadCheckInterval(Integer.MAX_VALUE);
        }
        VERTX = Vertx.vertx(vertxOptions);
    }
    
    public static void close() {
        CACHE_MANAGER.clear();
        VERTX.close();
    }
    
    public static HttpClient getHttpClient(boolean isSsl) {
        String httpClientKey = HTTP_CLIENT_KEY + (isSsl ? "_HTTPS" : "_HTTP");
        // Checked first without the lock, then again under OBJ_LOCK, so two threads racing on the
        // first call for a key do not both create a client.
        HttpClient client = CACHE_MANAGER.getItem(httpClientKey);
        if (client == null) {
            synchronized (OBJ_LOCK) { // NOSONAR
                client = CACHE_MANAGER.getItem(httpClientKey);
                if (client == null) {
                    // Certificates are verified and the host name checked against them, since
                    // trustAll is off and verifyHost on; these settings only matter when SSL is
                    // set.
                    HttpClientOptions op = new HttpClientOptions()
                            .setSsl(isSsl)
                            .setTrustAll(false)
                            .setVerifyHost(true);
                    client = VERTX.createHttpClient(op);
                    // Stored with a callback that closes the client when the cache invokes it.
                    CACHE_MANAGER.addItem(httpClientKey, client, (item) -> ((HttpClient)item).close());
                }
            }
        }
        
        return client;
    }
    
    
    public static void postAsyn(String host,
                                   int port,
                                   String uri,
                                   boolean isSsl,
                                   Map<String, String> requestHeader,
                                   String requestBody,
                                   DmsCallBack<DmsClientHttpResponse> callback) {
        // The client depends only on the scheme; host and port are given per request, so one
        // client serves every host for that scheme.
        HttpClient httpClient = getHttpClient(isSsl);
        
        postAsyn(httpClient, host, port, uri, requestHeader, requestBody, callback);
    }
    
    public static void postAsyn(HttpClient httpClient,
                                     String host,
                                     int port,
                                     String uri,
                                     Map<String, String> requestHeader,
                                     String requestBody,
                                     DmsCallBack<DmsClientHttpResponse> callback) {
        // Only creates the request; nothing is sent until the private overload ends it.
        HttpClientRequest request = httpClient.post(port, host, uri);
        
        postAsyn(request, requestHeader, requestBody, callback);
    }
    
    public static DmsClientHttpResponse postSyn(String host,
                                   int port,
                                   String uri,
                                   boolean isSsl,
                                   Map<String, String> requestHeader,
                                   String requestBody) throws Exception {
        // Blocks the calling thread until a callback fires, at the latest on the request timeout; a
        // failure surfaces from get() as an ExecutionException wrapping the cause.
        final CompletableFuture<DmsClientHttpResponse> future = new CompletableFuture<DmsClientHttpResponse>();

        postAsyn(host, port, uri, isSsl, requestHeader, requestBody, new DmsNonBlockedCallBack<DmsClientHttpResponse>() {
            @Override
            public void success(DmsClientHttpResponse data) {
                future.complete(data);
            }

            @Override
            public void fail(Throwable e) {
                future.completeExceptionally(e);
            }
        });

        return future.get();
    }
    
    public static DmsClientHttpResponse postSyn(HttpClient httpClient,
                                     String host,
                                     int port,
                                     String uri,
                                     Map<String, String> requestHeader,
                                     String requestBody) throws Exception {
        // Same blocking pattern as the other postSyn, but on a client the caller supplies, so the
        // caller chooses its SSL and other options.
        final CompletableFuture<DmsClientHttpResponse> future = new CompletableFuture<DmsClientHttpResponse>();

        postAsyn(httpClient, host, port, uri, requestHeader, requestBody, new DmsNonBlockedCallBack<DmsClientHttpResponse>() {
            @Override
            public void success(DmsClientHttpResponse data) {
                future.complete(data);
            }

            @Override
            public void fail(Throwable e) {
                future.completeExceptionally(e);
            }
        });

        return future.get();
    }
    
    private static void postAsyn(HttpClientRequest request,
                                 Map<String, String> requestHeader,
                                 String requestBody,
                                 DmsCallBack<DmsClientHttpResponse> callback) {
        // Caller headers go on first; Content-Length is computed only when missing, as the UTF-8
        // byte length, e.g. "héllo" gives 6, not 5. A null header map or body throws
        // NullPointerException here.
        requestHeader.forEach((k, v) -> request.putHeader(k, v));
        if (!requestHeader.containsKey("Content-Length")) {
            request.putHeader("Content-Length", String.valueOf(requestBody.getBytes(StandardCharsets.UTF_8).length));
        }

        // With no response data within the request timeout, the request fails through the exception
        // handler.
        request.setTimeout(DmsClientConfig.getRequestTimeout());
        // The handlers are attached before write and end send the body and finish the request.
        request.handler(new ResponseHandler(callback))
               .exceptionHandler(new ExceptionHandler(callback))
               .write(requestBody)
               .end();
    }
    
    
    /**
     * Runs when the response headers arrive and defers the callback until the whole body is
     * buffered.
     */
    static class ResponseHandler implements Handler<HttpClientResponse>{
        private DmsCallBack<DmsClientHttpResponse> callback;
        
        ResponseHandler(DmsCallBack<DmsClientHttpResponse> callback) {
            this.callback = callback;
        }
        
        @Override
        public void handle(HttpClientResponse response) {
            response.bodyHandler(new BodyHandler(response, callback));
        }
    }
    
    /**
     * bodyHandler hands over the full body in one buffer, and success is reported for any status
     * code, so callers must check getStatusCode for 4xx or 5xx.
     */
    static class BodyHandler implements Handler<Buffer> {
        
        private DmsCallBack<DmsClientHttpResponse> callback;
        private HttpClientResponse response;
        
        BodyHandler(HttpClientResponse response, DmsCallBack<DmsClientHttpResponse> callback) {
            this.callback = callback;
            this.response = response;
        }
        
        @Override
        public void handle(Buffer buffer) {
            callback.success(new DmsClientHttpResponse(response, buffer));
        }
        
    }
    
    /**
     * Reports request errors, including the timeout set in postAsyn, to the callback's fail.
     */
    static class ExceptionHandler implements Handler<Throwable> {
        
        private DmsCallBack<DmsClientHttpResponse> callback;
        
        ExceptionHandler(DmsCallBack<DmsClientHttpResponse> callback) {
            this.callback = callback;
        }
        
        @Override
        public void handle(Throwable ex) {
            callback.fail(ex);
        }
    }
}
