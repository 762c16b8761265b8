/*
 * RSA encryption and decryption of byte arrays of any length, with keys held as encoded bytes.
 * generatePubPriKey returns an X.509 public key and a PKCS#8 private key, in the formats setPubKey
 * and setPriKey parse. The setters must run before the ByPub/ByPri shortcuts, which pass the
 * stored keys to encrypt or decrypt. Long input is split into blocks: each block is encrypted on
 * its own and the results are joined, and decrypt splits on the same block size.
 */
package com.syvalor.util.encode;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * 非对称加密
 * 
 */
public class RsaEncode extends AbstractEncode {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until the matching setter runs; encrypt and decrypt cast any key to RSAKey to read the
	 * modulus size.
	 */
	protected RSAPublicKey pubKey;
	protected RSAPrivateKey priKey;
	/**
	 * The inherited transformation name used by Cipher.getInstance in encrypt and decrypt.
	 */
	public RsaEncode(){
		getCipherInstParam = "RSA";
	}

	/**
	 * Index 0 holds the encoded public key and index 1 the private key.
	 */
	public byte[][] generatePubPriKey(){
		return generatePubPriKey(2048);
	}
	
	public byte[][] generatePubPriKey(int keySize){
		KeyPairGenerator kpg;
		try{
			kpg=KeyPairGenerator.getInstance("RSA");
		}catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		kpg.initialize(keySize, new SecureRandom());
		KeyPair keyPair=kpg.generateKeyPair();
		byte[][] keyArr = new byte[2][];
		keyArr[0] = keyPair.getPublic().getEncoded();
		keyArr[1] = keyPair.getPrivate().getEncoded();
		return keyArr;
	}

	public void setPubKey(byte[] byteArr){
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(byteArr);
		KeyFactory keyFact;
		try {
			keyFact = KeyFactory.getInstance("RSA");
			pubKey = (RSAPublicKey) keyFact.generatePublic(keySpec);
		} catch (Exception e) {
			// Parse or algorithm failures are wrapped, so callers see only unchecked exceptions.
			throw new EncodeException(e);
		}
	}
	
	public void setPriKey(byte[] byteArr){
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byteArr);
		KeyFactory keyFact;
		try {
			keyFact = KeyFactory.getInstance("RSA");
			priKey = (RSAPrivateKey)keyFact.generatePrivate(keySpec);
		} catch (Exception e) {
			throw new EncodeException(e);
		}
	}

	public byte[] encrypt(byte[] byteArr,Key key){
		try {
			Cipher cipher = Cipher.getInstance(getCipherInstParam);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			int srcLen = byteArr.length;
			int restLen = srcLen;
			// For a 2048-bit key this gives 256 bytes, so blockLen is 245.
			int keyLen = ((RSAKey)key).getModulus().bitLength()/8;
			//bit/8 -11, due to the encryption padding,
			//when padding type is pkcs1, padding length is 11
			int blockLen = keyLen-11;
			// outLen only sets the stream's starting buffer size, and the stream grows as needed.
			int outLen;
			if(srcLen % blockLen != 0) {
				outLen = (srcLen/blockLen + 1) * 128;
			} else {
				outLen = (srcLen/blockLen + 1) * 128;
			}
			ByteArrayOutputStream boas = new ByteArrayOutputStream(outLen);
			// Each block goes through its own doFinal. The main method's 120-byte input fits one
			// 245-byte block and becomes 256 bytes.
			for (int i = 0; i < srcLen; i += blockLen) {
				int subLen = restLen > blockLen?blockLen:restLen;
				// The left length;
				restLen -= blockLen;
				byte[] finalArr = cipher.doFinal(byteArr, i, subLen);
				boas.write(finalArr);
			}
			return boas.toByteArray();
		} catch (Exception e) {
			// Unchecked exceptions pass through unchanged, and checked ones are wrapped with the
			// provider's message.
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}
			throw new EncodeException("RSA加密出错："+e.getMessage(),e);
		}
	}

	public byte[] encryptByPub(byte[] byteArr){
		return encrypt(byteArr,pubKey);
	}

	public byte[] encryptByPri(byte[] byteArr){
		return encrypt(byteArr,priKey);
	}

	public byte[] decrypt(byte[] byteArr,Key key){
		try {
			Cipher cipher = Cipher.getInstance(getCipherInstParam);
			cipher.init(Cipher.DECRYPT_MODE, key);
			int srcLen = byteArr.length;
			int restLen = srcLen;
			int keyLen = ((RSAKey)key).getModulus().bitLength()/8;
			// Each cipher block is exactly the modulus size, so input must be a whole number of
			// blocks.
			int blockLen = keyLen;
			int outLen;
			//plain length is 11 less the cipher length
			outLen = srcLen/blockLen * 117;
			ByteArrayOutputStream boas = new ByteArrayOutputStream(outLen);
			for (int i = 0; i < srcLen; i += blockLen) {
				int subLen = restLen > blockLen?blockLen:restLen;
				// The left length;
				restLen -= blockLen;
				byte[] finalArr = cipher.doFinal(byteArr, i, subLen);
				boas.write(finalArr);
			}
			return boas.toByteArray();
		} catch (Exception e) {
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}
			throw new EncodeException("RSA解密出错："+e.getMessage(),e);
		}
	}

	public byte[] decryptByPri(byte[] byteArr){
		return decrypt(byteArr,priKey);
	}

	public byte[] decryptByPub(byte[] byteArr){
		return decrypt(byteArr,pubKey);
	}

	/**
	 * Round-trips the same 120 bytes both ways, public-to-private and private-to-public, then
	 * prints the results.
	 */
	public static void main(String[] args) throws Exception {
		RsaEncode re = new RsaEncode();
		byte[][] keyArr = re.generatePubPriKey();
		re.setPriKey(keyArr[1]);
		re.setPubKey(keyArr[0]);
		String src = "0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789"+"0123456789";
		byte[] ens = re.encryptByPub(src.getBytes());
		byte[] ens2=re.decryptByPri(ens);
		byte[] ens3=re.encryptByPri(src.getBytes());
		byte[] ens4=re.decryptByPub(ens3);
		System.out.println(Arrays.toString(ens));
		System.out.println(Arrays.toString(ens3));
		System.out.println(Arrays.toString(ens2));
		System.out.println(Arrays.toString(ens4));
	}
	
}
