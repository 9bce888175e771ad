/*
 * Stand-in for the identity service, which is not to be had here. A Vert.x HTTPS server on
 * localhost: a POST to the token uri is checked by signing it again with the signer stand-in and
 * the secret key of the access key named in the body, and answered with a new token. Settings:
 * see stubs/stub.properties.
 */
package com.huawei.dms.stub;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.SignerFactory;
import com.cloud.sdk.http.HttpMethodName;
import com.huawei.dms.Constant;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class IamServerStub {
    private final Vertx vertx;
    private final Properties settings;
    private final Map<String, String> secretKeys;
    private HttpServer server;

    public IamServerStub(Vertx vertx, Properties settings) {
        this.vertx = vertx;
        this.settings = settings;
        this.secretKeys = StubServers.secretKeys(settings);
    }

    /**
     * Listens on iam.port (0 for a free one) and returns the port.
     */
    public int start() throws Exception {
        HttpServerOptions options = new HttpServerOptions().setHost("localhost")
                .setPort(Integer.parseInt(settings.getProperty("iam.port"))).setSsl(true)
                .setKeyStoreOptions(new JksOptions().setPath(settings.getProperty("ssl.keystore.path"))
                        .setPassword(settings.getProperty("ssl.keystore.pwd")));
        server = vertx.createHttpServer(options).requestHandler(request -> request.bodyHandler(body -> {
            if (request.method() != HttpMethod.POST || !request.path().equals(settings.getProperty("iam.uri"))) {
                request.response().setStatusCode(404).end();
                return;
            }
            String ak;
            try {
                ak = body.toJsonObject().getJsonObject("auth").getJsonObject("identity")
                        .getJsonObject("hw_access_key").getJsonObject("access").getString("key");
            } catch (Exception e) {
                request.response().setStatusCode(400).end();
                return;
            }
            String sk = secretKeys.get(ak);
            Request<?> signed = new DefaultRequest<Void>(settings.getProperty("iam.service.name"));
            signed.setEndpoint(URI.create("https://localhost" + request.path()));
            signed.setHttpMethod(HttpMethodName.POST);
            signed.addHeader(SignerFactory.DATE_HEADER, request.getHeader(SignerFactory.DATE_HEADER));
            signed.setContent(new ByteArrayInputStream(body.getBytes()));
            if (sk != null) {
                SignerFactory.getSigner(settings.getProperty("iam.service.name"), settings.getProperty("iam.region"))
                        .sign(signed, new BasicCredentials(ak, sk));
            }
            if (sk == null || !signed.getHeaders().get("Authorization").equals(request.getHeader("X-Identity-Sign"))) {
                request.response().setStatusCode(401).end();
                return;
            }
            String expiresAt = DateTimeFormatter.ofPattern(Constant.UTC_TIME_FORMAT).withZone(ZoneOffset.UTC)
                    .format(Instant.ofEpochMilli(System.currentTimeMillis()
                    + TimeUnit.SECONDS.toMillis(Long.parseLong(settings.getProperty("iam.token.lifetime.seconds")))));
            // The reply body carries only token.expires_at, and the token is just "token-" plus a
            // random UUID. The identity service's token reply also includes other fields, such as
            // the user and the auth methods.
            request.response().setStatusCode(201).putHeader("X-Subject-Token", "token-" + UUID.randomUUID())
                    .end(new JsonObject().put("token", new JsonObject().put("expires_at", expiresAt)).encode());
        }));
        return StubServers.<HttpServer>listen(handler -> server.listen(handler), HttpServer::actualPort);
    }

    public void stop() {
        server.close();
    }
}
