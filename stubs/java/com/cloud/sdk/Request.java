/*
 * Stand-in for the request type of the cloud SDK's signer, which is not to be had here. It holds
 * just what the library's token fetch and the identity stand-in use.
 */
package com.cloud.sdk;

import com.cloud.sdk.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public interface Request<T> {
    /**
     * The live, mutable header map.
     */
    Map<String, String> getHeaders();

    void addHeader(String name, String value);

    URI getEndpoint();

    void setEndpoint(URI endpoint);

    HttpMethodName getHttpMethod();

    void setHttpMethod(HttpMethodName httpMethod);

    InputStream getContent();

    void setContent(InputStream content);

    String getServiceName();
}
