/*
 * Stand-in for the cloud SDK's HTTP method names, which are not to be had here.
 */
package com.cloud.sdk.http;

public enum HttpMethodName {
    POST
}
