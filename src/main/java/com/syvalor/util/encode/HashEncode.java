/*
 * Computes message digests through MessageDigest, either statically with an explicit algorithm
 * name or through an instance whose algorithm is fixed at construction, MD5 by default. An unknown
 * name raises EncodeException when a digest is requested, not when the object is created.
 */
package com.syvalor.util.encode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashEncode extends AbstractEncode {
    private static final long serialVersionUID = 1L;
    public HashEncode() {
        this.getCipherInstParam = "MD5";
    }
    public HashEncode(String hashAlgorithm) {
        this.getCipherInstParam = hashAlgorithm;
    }

    /**
     * 使用HashAlgorithm算法加密，如:MD5，SHA-1 等
     * @param byteArr 待HashAlgorithm加密的字节数组
     * @param hashAlgorithm 要使用的Hash算法，如:MD5，SHA-1 等
     * @return 加密后的字节数组
     */
    public static byte[] encode(byte[] byteArr, String hashAlgorithm) {
        // A new MessageDigest is made per call, so no state is kept between calls; "SHA-256", for
        // example, yields 32 bytes.
        try {
            // 生成一个指定算法的摘要计算对象
            MessageDigest md5 = MessageDigest.getInstance(hashAlgorithm);
            //获得摘要字节数组
            return md5.digest(byteArr);
        } catch (NoSuchAlgorithmException e) {
            throw new EncodeException(hashAlgorithm+" Hash Failed："+e.getMessage(),e);
        }
    }

    /**
     * 使用getCipherInstParam指定的算法Hash
     * @param byteArr
     * @return
     */
    public byte[] encode(byte[] byteArr){
        // Uses the algorithm name chosen in the constructor.
        return encode(byteArr,this.getCipherInstParam);
    }
}
