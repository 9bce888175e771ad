/*
 * Pairs a Vert.x HTTP response with its body buffer: status code, status message and headers are
 * read live from the wrapped response, while the body is held separately and can be replaced.
 */
package com.huawei.dms.client.utils;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientResponse;

public class DmsClientHttpResponse {
    private HttpClientResponse response;
    
    /**
     * Supplied at construction, as BodyHandler does once the whole body has arrived.
     */
    private Buffer responseBody;

    public DmsClientHttpResponse(HttpClientResponse response, Buffer responseBody) {
        this.response = response;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return response.statusCode();
    }
    
    public String getStatusMsg() {
        return response.statusMessage();
    }

    public void setResponseBody(Buffer responseBody) {
        this.responseBody = responseBody;
    }

    public Buffer getResponseBody() {
        return responseBody;
    }
    
    public String getHeader(String headerName) {
        return response.getHeader(headerName);
    }
}
