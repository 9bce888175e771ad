import com.huawei.dms.client.auth.IamTokenUtils;
import com.huawei.dms.client.config.DmsClientConfig;

/**
 * Fetches an identity token twice with the credentials of dms.client.properties: the second call
 * is served from the cache, so both print the same token.
 */
public class TokenExample {
    public static void main(String[] args) throws Exception {
        // Print a failure and end with a non-zero status.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        for (int i = 0; i < 2; i++) {
            System.out.println("token: " + IamTokenUtils.getToken(DmsClientConfig.getProjectId(),
                    DmsClientConfig.getAccessKey(), DmsClientConfig.getSecretKey()));
        }
        // The library's threads are not daemons.
        System.exit(0);
    }
}
