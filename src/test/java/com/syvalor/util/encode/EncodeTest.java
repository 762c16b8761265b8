package com.syvalor.util.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class EncodeTest {
    private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);

    @Test
    public void aesEncryptDecryptAndWrongKey() {
        AesEncode aes = new AesEncode();
        aes.setKeyByStr("0123456789abcdef");
        byte[] cipher = aes.encrypt(TEXT);
        assertFalse(Arrays.equals(TEXT, cipher));
        assertArrayEquals(TEXT, aes.decrypt(cipher));

        AesEncode cbc = new AesEncode();
        cbc.setGetCipherInstParam("AES/CBC/PKCS5Padding");
        cbc.setKeyByHexStr(cbc.byteArrToHexStr(cbc.generateKey()));
        cbc.setIvByHexStr("000102030405060708090a0b0c0d0e0f");
        assertArrayEquals(TEXT, cbc.decrypt(cbc.encrypt(TEXT)));

        AesEncode other = new AesEncode();
        other.setKeyByStr("fedcba9876543210");
        try {
            other.decrypt(cipher);
            fail("a wrong key must not decrypt");
        } catch (EncodeException e) {
            // javax.crypto.BadPaddingException wrapped by the code
        }
    }

    @Test
    public void desEncryptDecryptAndWrongKey() {
        DesEncode des = new DesEncode();
        assertEquals(16, des.byteArrToHexStr(des.generateKey()).length());
        des.setKeyByHexStr("133457799bbcdff1");
        byte[] cipher = des.encrypt(TEXT);
        assertArrayEquals(TEXT, des.decrypt(cipher));

        DesEncode other = new DesEncode();
        other.setKeyByStr("87654321");
        try {
            other.decrypt(cipher);
            fail("a wrong key must not decrypt");
        } catch (EncodeException e) {
            // expected
        }
    }

    @Test
    public void rsaBothDirectionsOverSeveralBlocks() {
        RsaEncode rsa = new RsaEncode();
        byte[][] keys = rsa.generatePubPriKey(1024);
        rsa.setPubKey(keys[0]);
        rsa.setPriKey(keys[1]);
        byte[] longText = new byte[300]; // more than one 117-byte block
        for (int i = 0; i < longText.length; i++) {
            longText[i] = (byte) i;
        }
        assertArrayEquals(longText, rsa.decryptByPri(rsa.encryptByPub(longText)));
        assertArrayEquals(TEXT, rsa.decryptByPub(rsa.encryptByPri(TEXT)));

        RsaEncode other = new RsaEncode();
        other.setPriKey(other.generatePubPriKey(1024)[1]);
        try {
            other.decryptByPri(rsa.encryptByPub(TEXT));
            fail("a wrong key must not decrypt");
        } catch (EncodeException e) {
            // expected
        }
    }

    @Test
    public void dhBothSidesAgreeOnKey() {
        DHEncode dh = new DHEncode();
        byte[][] a = dh.generatePubPriKey();
        byte[][] b = dh.generatePubPriKey(a[0]);
        byte[] keyA = dh.generateSecretKey(new byte[][] { b[0], a[1] }, "AES");
        byte[] keyB = dh.generateSecretKey(new byte[][] { a[0], b[1] }, "AES");
        assertArrayEquals(keyA, keyB);

        AesEncode aes = new AesEncode();
        aes.setKeyByHexStr(aes.byteArrToHexStr(keyA));
        AesEncode aes2 = new AesEncode();
        aes2.setKeyByHexStr(aes2.byteArrToHexStr(keyB));
        assertArrayEquals(TEXT, aes2.decrypt(aes.encrypt(TEXT)));
    }

    @Test
    public void hashAndHmacKnownDigests() {
        HashEncode md5 = new HashEncode();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.byteArrToHexStr(md5.encode("abc".getBytes())));
        HashEncode sha = new HashEncode("SHA-256");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                sha.byteArrToHexStr(sha.encode("abc".getBytes())));
        byte[] hmac = HmacHashEncode.encode(TEXT, "key".getBytes(), "HmacSHA256");
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", sha.byteArrToHexStr(hmac));
        HmacHashEncode hmacEn = new HmacHashEncode();
        hmacEn.setKeyByStr("key");
        assertArrayEquals(hmac, hmacEn.encode(TEXT));
        try {
            HashEncode.encode(TEXT, "NO-SUCH-HASH");
            fail();
        } catch (EncodeException e) {
            // expected
        }
    }

    @Test
    public void desToolEndsAtEndOfInput() throws Exception {
        DesEncode des = new DesEncode();
        des.setKeyByHexStr("133457799bbcdff1");
        String cipherHex = des.byteArrToHexStr(des.encrypt("hello".getBytes("UTF-8")));
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(("decrypt 133457799bbcdff1 " + cipherHex + "\n").getBytes("UTF-8")));
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            DesEncode.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        assertTrue(out.toString("UTF-8").contains("PlainText:hello"));
    }
}
