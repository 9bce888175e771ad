package com.huawei.dms.client.config;

/**
 * A password crypto tool.
 * 
 */
public interface PwdCrypter {
    /**
     * Turns stored config text into password characters; encrypt is the inverse.
     */
    char[] decrypt(String encryText);

    String encrypt(char[] plainText);
}
