/*
 * Stand-in for the cloud SDK's request, which is not to be had here: a plain holder of what the
 * stand-in signer signs.
 */
package com.cloud.sdk;

import com.cloud.sdk.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DefaultRequest<T> implements Request<T> {
    private final String serviceName;
    private final Map<String, String> headers = new HashMap<>();
    private URI endpoint;
    private HttpMethodName httpMethod;
    private InputStream content;

    public DefaultRequest(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public URI getEndpoint() {
        return endpoint;
    }

    @Override
    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    @Override
    public void setHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
    }

    @Override
    public InputStream getContent() {
        return content;
    }

    @Override
    public void setContent(InputStream content) {
        this.content = content;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }
}
