/*
 * Stand-in for the cloud SDK's request signer, which is not to be had here.
 */
package com.cloud.sdk.auth.signer;

import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;

public interface Signer {
    /**
     * Signs the request in place, writing an Authorization header.
     */
    void sign(Request<?> request, BasicCredentials credentials);
}
