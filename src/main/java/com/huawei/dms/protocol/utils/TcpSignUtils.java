package com.huawei.dms.protocol.utils;

import com.huawei.dms.Constant;
import com.huawei.dms.protocol.entity.OperEntity;
import com.huawei.dms.protocol.exception.ProtocolError;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Signs a package with the secret key: HMAC-SHA256 over every head field but the signature
 * itself, sorted by name, then over the body. The server checks a package by signing it again.
 */
public class TcpSignUtils {
    private static final String SIGN_FIELD = "ak-sk-sign";
    private static final String ALGORITHM = "HmacSHA256";

    public static String signRequest(OperEntity operEntity, String sk) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(sk.getBytes(Constant.UTF8), ALGORITHM));
            for (Map.Entry<String, Object> field : new TreeMap<>(operEntity.getHeadFields()).entrySet()) {
                if (!SIGN_FIELD.equals(field.getKey())) {
                    mac.update((field.getKey() + "=" + field.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            if (operEntity.getBody() != null) {
                mac.update(operEntity.getBody());
            }
            return Hex.encodeHexString(mac.doFinal());
        } catch (Exception e) {
            throw new ProtocolError("Cannot sign request: " + e.getMessage());
        }
    }
}
