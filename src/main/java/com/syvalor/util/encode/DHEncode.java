/*
 * Performs Diffie-Hellman key agreement on keys passed as encoded byte arrays. One side calls
 * generatePubPriKey(keySize) to get a [public, private] pair in X.509 and PKCS#8 encodings. The
 * other side passes that public key to generatePubPriKey(byte[]) so its own pair uses the same DH
 * parameters. generateSecretKey then combines the key at index 0 as the peer's public key with the
 * key at index 1 as the local private key to derive a named secret. The static block sets a system
 * property before any method of the class runs.
 */
package com.syvalor.util.encode;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman密钥交换算法，
 * 它使通信双方能安全地交换密钥而无需事先信任对方。该算法基于求模运算和离散对数的难解性。
 * 相关类：
 *
 * KeyPairGenerator (密钥对生成器)
 * KeyFactory (密钥生成器)
 * KeyAgreement (密钥协议)
 * KeyPair (密钥对)
 * Key (密钥)
 * X509EncodedKeySpec
 * PKCS8EncodedKeySpec
 */
public class DHEncode extends AbstractEncode {
    private static final long serialVersionUID = 1L;
    static {
        // JDK 17.0.x only derives a named secret key (generateSecret(String)) with this switch on
        if (System.getProperty("jdk.crypto.KeyAgreement.legacyKDF") == null) {
            // Set only when absent, so a value already given on the command line or earlier in the
            // process is kept.
            System.setProperty("jdk.crypto.KeyAgreement.legacyKDF", "true");
        }
    }

    public DHEncode() {
        // The methods below name "DH" directly instead of reading this field.
        this.getCipherInstParam = "DH";
    }


    /**
     * 初始化密钥对，1，包含密钥算法，2，密钥长度
     * 生成秘钥对，返回二维byte数组[public,private]格式
     * @return
     */
    public byte[][] generatePubPriKey(){
        // Uses a 2048-bit modulus.
        return generatePubPriKey(2048);
    }

    /**
     * 初始化密钥对，1，包含密钥算法，2，密钥长度
     * 生成秘钥对，返回二维byte数组[public,private]格式
     * @param keySize 公私钥长度
     * @return
     */
    public byte[][] generatePubPriKey(int keySize){
        // NoSuchAlgorithmException is rethrown unchecked; an unsupported keySize makes initialize
        // throw InvalidParameterException, which is not caught here.
        KeyPairGenerator kpg = null;
        try {
            kpg = KeyPairGenerator.getInstance("DH");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        //按指定长度初始化
        kpg.initialize(keySize,new SecureRandom());
        //该方法生成的是基础编码格式
        KeyPair keyPair=kpg.generateKeyPair();
        // Index 0 holds the X.509-encoded public key and index 1 the PKCS#8-encoded private key,
        // the encodings generateSecretKey parses.
        byte[][] keyArr=new byte[2][];
        keyArr[0]=keyPair.getPublic().getEncoded();
        keyArr[1]=keyPair.getPrivate().getEncoded();
        return keyArr;
    }

    /**
     * 初始化密钥对，1，包含密钥算法，2，密钥长度
     * 使用已知的publicKey生成一个KeyPairGenerator
     * @param publicKey
     * @return 生成秘钥对，返回二维byte数组[public,private]格式
     */
    public byte[][] generatePubPriKey(byte[] publicKey){
        // The peer's public key carries the prime and generator, and reusing them through
        // DHParameterSpec makes both pairs usable together; any parse failure, including a non-DH
        // key failing the cast, becomes EncodeException.
        try {
            //1.初始化发送方密钥
            KeyPairGenerator kpg =KeyPairGenerator.getInstance("DH");

            //加载对方的公钥
            KeyFactory receiverKeyFactory = KeyFactory.getInstance("DH");
            //公钥转换为基础编码密钥
            X509EncodedKeySpec x509EncodedKeySpec=new X509EncodedKeySpec(publicKey);
            //生成公钥
            PublicKey receiverPublicKey = receiverKeyFactory.generatePublic(x509EncodedKeySpec);
            //从公钥中获取用于初始化密钥对的密钥参数
            DHParameterSpec dhParameterSpec = ((DHPublicKey)receiverPublicKey).getParams();
            // 5.根据参数初始化密钥对
            kpg.initialize(dhParameterSpec);
            //6.生成密钥对
            KeyPair keyPair = kpg.generateKeyPair();
            byte[][] keyArr=new byte[2][];
            keyArr[0]=keyPair.getPublic().getEncoded();
            keyArr[1]=keyPair.getPrivate().getEncoded();
            return keyArr;
        } catch (Exception e) {
            throw new EncodeException(e);
        }
    }


    /**
     * 生成秘钥
     * @param pubPriKeys 发送方的公私钥，二维数组，第一维public，第二维 private
     * @param selectAlgorithm 这里可以是加密的算法,如"AES","DES"等等
     * @return
     */
    public byte[] generateSecretKey(byte[][] pubPriKeys,String selectAlgorithm){
        // Index 0 is used as the other party's public key in doPhase and index 1 as the local
        // private key; a null or one-element array fails here, outside the try, so it is not
        // wrapped.
        byte[] publicKey=pubPriKeys[0];
        byte[] privateKey=pubPriKeys[1];
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("DH");
            //实例化发送方公钥
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);

            //实例化发送方私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
            PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);

            //实例化密钥协议
            KeyAgreement keyAgree=KeyAgreement.getInstance(keyFactory.getAlgorithm());

            // KeyAgreement requires this order: init with the private key, doPhase with lastPhase
            // true (two-party DH has a single phase), then generateSecret.
            keyAgree.init(priKey);
            //执行协议
            keyAgree.doPhase(pubKey,true);

            //生成密钥
            SecretKey secretKey = keyAgree.generateSecret(selectAlgorithm);

            // Returns the raw bytes of the derived key, which byteArrToHexStr can turn into the
            // hex form that setKeyByHexStr accepts.
            return secretKey.getEncoded();
        } catch (Exception e) {
            throw new EncodeException(e);
        }
    }
}
