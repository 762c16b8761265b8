/*
 * Base for the encoding helpers: it holds the algorithm or transformation string that each
 * subclass sets in its constructor, and hex and Base64 conversions that delegate to CommonUtil and
 * Base64Encode.
 */
package com.syvalor.util.encode;

import com.syvalor.util.CommonUtil;

import java.io.Serializable;

public class AbstractEncode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Read each time a subclass creates a Cipher, MessageDigest or Mac, so changing it between
     * calls changes the algorithm used by later calls.
     */
    protected String getCipherInstParam;

    public byte[] hexStrToByteArr(String hexStr){
        return CommonUtil.hexStrToByteArr(hexStr);
    }

    public String byteArrToHexStr(byte[] byteArr){
        return CommonUtil.encodeHex(byteArr);
    }

    public String base64Encode(byte[] byteArr){
        Base64Encode base64En = new Base64Encode();
        return base64En.encodeToString(byteArr);
    }

    public byte[] base64Decode(String str) {
        Base64Encode base64En = new Base64Encode();
        return base64En.decode(str);
    }

    public String getGetCipherInstParam() {
        return getCipherInstParam;
    }

    public void setGetCipherInstParam(String getCipherInstParam) {
        this.getCipherInstParam = getCipherInstParam;
    }
}
