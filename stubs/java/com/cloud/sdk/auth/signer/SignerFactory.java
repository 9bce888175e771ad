/*
 * Stand-in for the cloud SDK's signer factory, which is not to be had here. Its signer signs for
 * real: HMAC-SHA256 with the secret key over the method, the endpoint's path, a date header it
 * adds (kept when the request has one, so a server can sign the same request again), the service,
 * the region and the SHA-256 of the body, written into an Authorization header that names the
 * access key and the signature.
 */
package com.cloud.sdk.auth.signer;

import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SignerFactory {
    public static final String DATE_HEADER = "X-Sdk-Date";

    public static Signer getSigner(String serviceName, String region) {
        return (request, credentials) -> sign(request, credentials, serviceName, region);
    }

    private static void sign(Request<?> request, BasicCredentials credentials, String serviceName, String region) {
        try {
            String date = request.getHeaders().get(DATE_HEADER);
            if (date == null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.format(new Date());
                request.addHeader(DATE_HEADER, date);
            }
            String stringToSign = request.getHttpMethod() + "\n" + request.getEndpoint().getPath() + "\n" + date
                    + "\n" + serviceName + "\n" + region + "\n" + DigestUtils.sha256Hex(readContent(request));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Hex.encodeHexString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            request.addHeader("Authorization",
                    "HMAC-SHA256 Access=" + credentials.getAccessKeyId() + ", Signature=" + signature);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign request: " + e.getMessage(), e);
        }
    }

    private static byte[] readContent(Request<?> request) throws IOException {
        InputStream content = request.getContent();
        if (content == null) {
            return new byte[0];
        }
        content.mark(Integer.MAX_VALUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n = content.read(chunk); n > 0; n = content.read(chunk)) {
            bytes.write(chunk, 0, n);
        }
        content.reset();
        return bytes.toByteArray();
    }
}
