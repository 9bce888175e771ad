/*
 * Loads the transport class named in the client config and creates it through its no-argument
 * constructor.
 */
package com.huawei.dms.client.transport;

import com.huawei.dms.client.config.DmsClientConfig;
import com.huawei.dms.client.exception.DmsClientException;
import com.huawei.dms.protocol.utils.ReflectUtils;

public class DmsNetClientFactory {
    public static DmsNetClient createNetClient() {
        String netClient = DmsClientConfig.getNetClient();
        try {
            Class<?> netClientClass = ReflectUtils.getClassLoader().loadClass(netClient);
            return (DmsNetClient) netClientClass.newInstance();
        } catch (Exception e) {
            // Every failure, a wrong class type included, becomes DmsClientException carrying only
            // the message.
            throw new DmsClientException(e.getMessage());
        }
    }
}
