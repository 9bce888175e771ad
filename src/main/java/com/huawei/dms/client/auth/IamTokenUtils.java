/*
 * Supplies an IAM token for an access key pair and project, calling the IAM endpoint only when the
 * shared CacheManager has no unexpired entry for that pair. getToken checks the cache, then checks
 * again under one global lock before calling getTokenFromIam, so concurrent callers whose token is
 * missing or expired trigger one fetch at a time. getTokenFromIam has getSignTokenRequest build
 * and sign a request for the JSON body, moves the signature into X-Identity-Sign and posts the
 * same body. It then builds a Token from the X-Subject-Token header and the body's
 * token.expires_at.
 */
package com.huawei.dms.client.auth;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.Signer;
import com.cloud.sdk.auth.signer.SignerFactory;
import com.cloud.sdk.http.HttpMethodName;
import com.huawei.dms.Constant;
import com.huawei.dms.client.cache.CacheManager;
import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.client.utils.DmsClientHttpResponse;
import com.huawei.dms.client.utils.HttpUtil;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

public class IamTokenUtils {
    /**
     * Filled with the access key, then the project id; the secret key never appears in the body
     * and is only used for signing.
     */
    private static final String REQUEST_CONTENT = "{\"auth\": {\"identity\":{\"methods\": [\"hw_access_key\"],"
            + "\"hw_access_key\":{\"access\":{\"key\": \"%s\"}}},"
            + "\"scope\": {\"project\":{\"id\": \"%s\"}}}}";

    public static String getToken(String projectId, String ak, String sk) throws Exception {

        // Get token from cache
        String cacheKey = getCacheKey(ak, sk);
        // getItem also refreshes the entry's timestamp, so a token that is read regularly stays
        // within the cache's idle timeout; real expiry is judged separately by Token.isExpired.
        Token token = cacheManager.getItem(cacheKey);
        if (token == null || token.isExpired()) {
            // OBJ_LOCK is a single lock for all key pairs, so fetches for different credentials
            // wait on each other; the second lookup stops threads queued behind a fetch from
            // repeating it.
            synchronized (OBJ_LOCK) {
                // Check again, from cache
                token = cacheManager.getItem(cacheKey);
                if (token == null || token.isExpired()) {
                    // Get from IAM server
                    token = getTokenFromIam(projectId, ak, sk);

                    // Update cache
                    cacheManager.addItem(cacheKey, token);
                }
            }
        }

        return token.content;
    }

    private static String getCacheKey(String ak, String sk) {
        return ak + sk;
    }

    private static Token getTokenFromIam(String projectId, String ak, String sk) throws Exception {
        Request<?> request = getSignTokenRequest(projectId, ak, sk);
        // Formatted exactly like the body signed in getSignTokenRequest; the signature covers that
        // content, so the two must stay identical.
        String content = String.format(REQUEST_CONTENT, ak, projectId);

        Map<String, String> headers = request.getHeaders();
        // The signer writes its signature to Authorization; the IAM call sends it as
        // X-Identity-Sign instead and carries no Authorization header.
        String xIdSign = headers.remove("Authorization");
        headers.put("X-Identity-Sign", xIdSign);
        DmsClientHttpResponse response = HttpUtil.postSyn(DmsClientConfig.getIamIp(),
                DmsClientConfig.getIamPort(), DmsClientConfig.getIamUri(), true, headers, content);

        // Only 201 counts as success; any other status, including 200, fails with no body detail.
        if (response.getStatusCode() != 201) {
            throw new DmsClientException("fetch token error.");
        }

        // Parse the result
        JsonObject tokenObj = response.getResponseBody().toJsonObject();
        // The token string comes from the X-Subject-Token response header, while the expiry comes
        // from the JSON body.
        return new Token(response.getHeader("X-Subject-Token"), getTokenExpiredTime(tokenObj));
    }

    private static Request<?> getSignTokenRequest(String projectId, String ak, String sk) {
        Request<?> request = new DefaultRequest(DmsClientConfig.getDmsServiceName());
        try {
            URL url = new URL(iamUrl);
            request.setEndpoint(url.toURI());
            request.setHttpMethod(HttpMethodName.POST);
            request.addHeader("Content-Type", "application/json;charset=utf8");
            String content = String.format(REQUEST_CONTENT, ak, projectId);

            request.setContent(new ByteArrayInputStream(content.getBytes(Constant.UTF8)));
        } catch (Exception e) {
            throw new DmsClientException(e.getMessage(), e);
        }

        Signer signer = SignerFactory.getSigner(DmsClientConfig.getDmsServiceName(),
                DmsClientConfig.getDmsServiceRegion());
        signer.sign(request, new BasicCredentials(ak, sk));

        return request;
    }

    static class Token {
        private String content;
        private long expiredTime;

        Token(String content, long expiredTime) {
            this.content = content;
            this.expiredTime = expiredTime;
        }

        boolean isExpired() {
            // Strictly after the expiry with no early margin, so a token in its last millisecond
            // is still returned.
            return System.currentTimeMillis() > expiredTime;
        }
    }

    private static long getTokenExpiredTime(JsonObject object) {
        if (object == null) {
            throw new DmsClientException("token is null");
        }
        JsonObject tokenObject = object.getJsonObject("token");
        String expires;
        if (tokenObject != null && (expires = tokenObject.getString("expires_at")) != null) {
            long expireTime;

            try {
                // expires_at must have six fractional digits (microseconds) and a literal Z, and it
                // is read as UTC.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(Constant.UTC_TIME_FORMAT);
                expireTime = LocalDateTime.parse(expires, formatter).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e) {
                throw new DmsClientException(String.format("parse expires time error. expires = %s. exception is %s",
                        expires, e.getMessage()));
            }

            return expireTime;
        } else {
            throw new DmsClientException("tokenOject is null or expires_at is null");
        }
    }

    private static final Object OBJ_LOCK = new Object();
    private static CacheManager cacheManager = CacheManager.getInstance();

    /**
     * Built once at class initialisation from the config loaded then, whereas the POST in
     * getTokenFromIam reads ip, port and uri on every call; a missing key fails class
     * initialisation.
     */
    private static String iamUrl = "https://" + DmsClientConfig.getIamIp()
            + ":" + DmsClientConfig.getIamPort() + DmsClientConfig.getIamUri();
}
