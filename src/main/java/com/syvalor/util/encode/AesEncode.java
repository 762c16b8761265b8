/*
 * Wraps javax.crypto AES with a key and an optional IV held in fields. The caller sets the key
 * with setKeyByStr or setKeyByHexStr, optionally sets an IV, then calls encrypt or decrypt.
 * generateKey returns raw bytes, which can be fed back as hex. Each call builds a fresh Cipher
 * from getCipherInstParam, so a changed transformation takes effect on the next call; the key must
 * be set before encrypt or decrypt.
 */
package com.syvalor.util.encode;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES对称加密
 * 密钥长度为16、24或32字节（128、192或256位）
 * 默认的getCipherInstParam是AES/ECB/PKCS5Padding
 */
public class AesEncode extends AbstractEncode {
    private static final long serialVersionUID = 1L;
    /**
     * 加密解密等操作使用的秘钥
     */
    protected SecretKey key;
    /**
     * CBC、CTR、OFB、CFB模式下使用Iv偏移向量（随机的初始化向量），16字节的byte[]
     */
    protected byte[] ivBytes;

    public AesEncode() {
        this.getCipherInstParam = "AES/ECB/PKCS5Padding";
    }

    /**
     * 使用字符串设置key
     * @param keyStr
     */
    public void setKeyByStr(String keyStr){
        // The string's bytes in the platform default charset become the raw key, so their length
        // must be 16, 24 or 32 for Cipher.init to accept it; SecretKeySpec itself rejects only
        // null or empty input, which is wrapped in EncodeException.
        try {
            //生成秘钥
            //使用指定的 AES 密钥创建一个 SecretKey 对象
            //SecretKeySpec本身就是SecretKey(JDK没有AES的SecretKeyFactory)
            key = new SecretKeySpec(keyStr.getBytes(), "AES");
        } catch (Exception e) {
            throw new EncodeException(e);
        }
    }

    /**
     * 使用16进制字符串设置key
     * @param hexStr
     */
    public void setKeyByHexStr(String hexStr){
        // The hex text is decoded to raw bytes, so 32 hex characters give a 16-byte AES-128 key.
        try {
            //生成秘钥
            //使用指定的 AES 密钥创建一个 SecretKey 对象
            //SecretKeySpec本身就是SecretKey(JDK没有AES的SecretKeyFactory)
            key = new SecretKeySpec(this.hexStrToByteArr(hexStr), "AES");
        } catch (Exception e) {
            throw new EncodeException(e);
        }
    }

    /**
     * CBC、CTR、OFB、CFB模式下使用Iv偏移向量（随机的初始化向量），16字节的byte[]
     * @param ivHexStr 32个字符的16进制字符串（16进制时是使用32个字符表示16个字节）
     */
    public void setIvByHexStr(String ivHexStr){
        // Null or empty clears the IV so encrypt and decrypt init without one; any other length
        // than 32 hex characters, e.g. 30, throws IllegalArgumentException.
        if(ivHexStr==null || ivHexStr.length()!=32){
            if(ivHexStr!=null && ivHexStr.length()!=0)
                throw new IllegalArgumentException("IvHexStr length must be 32");
            else
                ivBytes=null;//不用设置偏移向量
        }else {
            ivBytes = this.hexStrToByteArr(ivHexStr);
        }
    }

    /**
     * 生成密钥
     *
     * @return
     */
    public byte[] generateKey() {
        KeyGenerator kg = null;
        try {
            kg = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // Initialized with only a random source, so the key size is the provider's default for
        // AES.
        kg.init(new SecureRandom());
        SecretKey secretKey = kg.generateKey();
        //返回基本编码格式的密钥
        return secretKey.getEncoded();
    }

    /**
     * AES加密
     * @param byteArr，待加密的字节数组
     * @return 加密后的数据
     */
    public byte[] encrypt(byte[] byteArr) {
        try {
            //创建加密对象
            Cipher cipher = Cipher.getInstance(this.getCipherInstParam);
            // The IV decides which init overload runs; checked failures from init or doFinal, such
            // as an unacceptable key length, surface as EncodeException from the catch below.
            if (ivBytes == null) {
                //初始化加密对象
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);//传递偏移量
            }
            //执行加密操作
            return cipher.doFinal(byteArr);
        } catch (Exception e) {
            // Runtime exceptions keep their type so they are not wrapped twice; checked ones are
            // wrapped with the message and the original cause.
            if(e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw new EncodeException("AES加密出错："+e.getMessage(),e);
        }
    }

    /**
     * AES解密
     * @param byteArr，解密前的数据
     * @return 解密后的字节数组
     */
    public byte[] decrypt(byte[] byteArr) {
        try {
            //创建加密对象
            Cipher cipher = Cipher.getInstance(this.getCipherInstParam);
            // Decryption needs the same key, transformation and IV used to encrypt; a mismatch
            // normally fails in doFinal and is reported through the catch below.
            if (ivBytes == null) {
                //初始化解密对象
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.DECRYPT_MODE, key, iv);//传递偏移量
            }
            //执行解密操作
            return cipher.doFinal(byteArr);
        } catch (Exception e) {
            if(e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw new EncodeException("AES解密出错："+e.getMessage(),e);
        }
    }
}
