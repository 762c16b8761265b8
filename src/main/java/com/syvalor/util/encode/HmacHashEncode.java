/*
 * Computes keyed message authentication codes with javax.crypto.Mac. The instance form needs
 * setKeyByStr before encode and takes its algorithm from the constructor, HmacSHA256 by default.
 * The static form takes key and algorithm explicitly for one-off use.
 */
package com.syvalor.util.encode;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacHashEncode extends AbstractEncode {
    private static final long serialVersionUID = 1L;
    /**
     * Hash使用的密钥
     */
    protected byte[] key;
    public HmacHashEncode() {
        this.getCipherInstParam = "HmacSHA256";
    }
    public HmacHashEncode(String hashAlgorithm) {
        this.getCipherInstParam = hashAlgorithm;
    }

    /**
     * 使用HashAlgorithm算法加密，如:HmacSHA256，HmacSHA1 等
     * @param byteArr 待HashAlgorithm加密的字节数组
     * @param key 密钥
     * @param hashAlgorithm 要使用的Hash算法，如HmacSHA256，HmacSHA1，HmacMD5等
     * @return 加密后的字节数组
     */
    public static byte[] encode(byte[] byteArr,byte[] key, String hashAlgorithm) {
        try {
            // One name both labels the key and selects the Mac; a null or empty key makes
            // SecretKeySpec throw, and that, like an unknown algorithm, is rethrown as
            // EncodeException.
            SecretKeySpec signingKey = new SecretKeySpec(key, hashAlgorithm);
            Mac mac = Mac.getInstance(hashAlgorithm);
            mac.init(signingKey);
            return mac.doFinal(byteArr);
        } catch (Exception e) {
            throw new EncodeException(hashAlgorithm+" Hash Failed："+e.getMessage(),e);
        }
    }

    /**
     * 使用字符串设置key
     * @param keyStr
     */
    public void setKeyByStr(String keyStr){
        // Uses the platform default charset, so the same string can give different key bytes on
        // hosts with different defaults.
        key = keyStr.getBytes();
    }

    /**
     * 使用getCipherInstParam指定的算法及key Hash
     * @param byteArr
     * @return
     */
    public byte[] encode(byte[] byteArr){
        // If setKeyByStr was never called the key is null and the static method fails with
        // EncodeException.
        return encode(byteArr,this.key,this.getCipherInstParam);
    }
}
