/*
 * Handles DES encryption with a key and an optional IV in fields, in the same shape as the AES
 * helper, except that keys go through SecretKeyFactory and DESKeySpec. main is an interactive
 * console loop that reads commands from standard input. It creates a fresh DesEncode for each
 * line, so key, IV and transformation never carry over between commands. Keys, IVs and ciphertext
 * are exchanged as hex, and text as UTF-8.
 */
package com.syvalor.util.encode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES对称加密，默认的getCipherInstParam是DES
 */
public class DesEncode extends AbstractEncode {
    private static final long serialVersionUID = 1L;
    /**
     * 加密解密等操作使用的秘钥
     */
    protected SecretKey key;
    /**
     * CBC、CTR、OFB、CFB模式下使用Iv偏移向量（随机的初始化向量），8字节的byte[]
     */
    protected byte[] ivBytes;

    public DesEncode() {
        // Plain "DES" leaves mode and padding to the provider; the console switches to CBC with
        // PKCS5 padding for its IV commands.
        this.getCipherInstParam = "DES";
    }

    /**
     * 使用字符串设置key
     * @param keyStr
     */
    public void setKeyByStr(String keyStr){
        // DESKeySpec reads the first 8 bytes of the array, so a string shorter than 8 bytes fails
        // with InvalidKeyException and extra bytes are ignored; failures are wrapped in
        // EncodeException.
        try {
            //创建一个密匙工厂，然后用它把DESKeySpec转换成secretKey
            //从原始密钥数据创建DESKeySpec
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            DESKeySpec dks = new DESKeySpec(keyStr.getBytes());
            key = keyFactory.generateSecret(dks);
        } catch (Exception e) {
            throw new EncodeException(e);
        }
    }

    /**
     * 使用16进制字符串设置key
     * @param hexStr
     */
    public void setKeyByHexStr(String hexStr){
        // Hex input follows the same rule: 16 hex characters give the required 8 bytes.
        try {
            //创建一个密匙工厂，然后用它把DESKeySpec转换成secretKey
            //从原始密钥数据创建DESKeySpec
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            DESKeySpec dks = new DESKeySpec(this.hexStrToByteArr(hexStr));
            key = keyFactory.generateSecret(dks);
        } catch (Exception e) {
            throw new EncodeException(e);
        }
    }

    /**
     * CBC、CTR、OFB、CFB模式下使用Iv偏移向量（随机的初始化向量），8字节的byte[]
     * @param ivHexStr 16个字符的16进制字符串（16进制时是使用16个字符表示8个字节）
     */
    public void setIvByHexStr(String ivHexStr){
        // Null or empty clears the IV; any length other than 16 hex characters is rejected,
        // matching DES's 8-byte block.
        if(ivHexStr==null || ivHexStr.length()!=16){
            if(ivHexStr!=null && ivHexStr.length()!=0)
                throw new IllegalArgumentException("IvHexStr length must be 16");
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
            kg = KeyGenerator.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // The key's encoded bytes are printed as hex by the getKey command, the form
        // setKeyByHexStr takes back.
        kg.init(new SecureRandom());
        SecretKey secretKey = kg.generateKey();
        //返回基本编码格式的密钥
        return secretKey.getEncoded();
    }

    /**
     * DES加密
     * @param byteArr，待加密的字节数组
     * @return 加密后的数据
     */
    public byte[] encrypt(byte[] byteArr) {
        try {
            //创建加密对象
            Cipher cipher = Cipher.getInstance(this.getCipherInstParam);
            // The IV decides which init overload runs; checked failures from init or doFinal are
            // wrapped by the catch below.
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
            // Runtime exceptions keep their type; checked failures become EncodeException with a
            // DES-specific message and the original cause.
            if(e instanceof RuntimeException)
                throw (RuntimeException)e;
            throw new EncodeException("DES加密出错："+e.getMessage(),e);
        }
    }

    /**
     * DES解密
     * @param byteArr，解密前的数据
     * @return 解密后的字节数组
     */
    public byte[] decrypt(byte[] byteArr) {
        try {
            //创建加密对象
            Cipher cipher = Cipher.getInstance(this.getCipherInstParam);
            // Decryption needs the same key, transformation and IV used to encrypt; otherwise
            // doFinal normally throws.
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
            throw new EncodeException("DES解密出错："+e.getMessage(),e);
        }
    }

    /**
     * Reads one command per line until end of input or "quit"; an exception from any command is
     * printed and the loop moves on to the next line.
     */
    public static void main(String[] args) throws Exception {
        String cmdSyntax="Command Syntax:[action] [args]*\r\n"
                +"1,action:getKey;\r\n"
                +"2,action:encrypt;args[0]:key;args[1]:plainText\r\n"
                +"3,action:encrypt_iv;args[0]:key;args[1]:Iv;args[2]:plainText\r\n"
                +"3,action:decrypt;args[0]:key;args[1]:cipherText\r\n"
                +"3,action:decrypt_iv;args[0]:key;args[1]:Iv;args[2]:cipherText\r\n"
                +"4,action:quit;";
        System.out.println(cmdSyntax);
        BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
        String keyStr,ivStr,inputCmd,action,plainText,cipherText;
        while (true){
            System.out.println("Please input cmd:");
            inputCmd=br.readLine();
            if(inputCmd==null)
                break;
            // Splits on single spaces, so text containing spaces spreads over several tokens and
            // only the token at the expected position is used.
            args=inputCmd.split(" ");
            try {
                // A line of only spaces splits to an empty array and is skipped here, while an
                // empty line splits to one empty token and reaches the unsupported-action branch.
                if(args.length<=0)
                    continue;
                action=args[0];
                // A new instance per command resets the transformation to "DES" and clears key and
                // IV.
                DesEncode des=new DesEncode();
                if(action.equals("quit"))
                    break;
                else if(action.equals("getKey")){
                    byte[] key=des.generateKey();
                    keyStr=des.byteArrToHexStr(key);
                    System.out.println("Key:"+keyStr);
                }else if(action.equals("encrypt")){
                    // Needs at least three tokens, e.g. "encrypt KEYHEX hello" where KEYHEX is 16
                    // hex characters; extra tokens are ignored.
                    keyStr=args.length>2?args[1]:null;
                    plainText=args.length>2?args[2]:null;
                    if(keyStr==null || plainText==null){
                        System.err.println("syntax error!must be:encrypt key plainText");
                        continue;
                    }
                    // The key is read as hex, the plaintext encoded as UTF-8, and the ciphertext
                    // printed as hex so decrypt can read it back.
                    des.setKeyByHexStr(keyStr);
                    byte[] cipher=des.encrypt(plainText.getBytes("UTF-8"));
                    System.out.println("CipherText:"+des.byteArrToHexStr(cipher));
                }else if(action.equals("encrypt_iv")){
                    // Switching the transformation before encrypting is what makes the IV set
                    // below take part.
                    des.getCipherInstParam="DES/CBC/PKCS5Padding";
                    // Needs four tokens: key, a 16-hex-character IV and the plaintext.
                    keyStr=args.length>3?args[1]:null;
                    ivStr=args.length>3?args[2]:null;
                    plainText=args.length>3?args[3]:null;
                    if(keyStr==null || ivStr==null || plainText==null){
                        System.err.println("syntax error!must be:encrypt key plainText");
                        continue;
                    }
                    des.setKeyByHexStr(keyStr);
                    des.setIvByHexStr(ivStr);
                    byte[] cipher=des.encrypt(plainText.getBytes("UTF-8"));
                    System.out.println("CipherText:"+des.byteArrToHexStr(cipher));
                }else if(action.equals("decrypt")){
                    // The ciphertext is decoded from hex and the result printed as UTF-8 text;
                    // with a wrong key doFinal normally throws, and the catch below prints it.
                    keyStr=args.length>2?args[1]:null;
                    cipherText=args.length>2?args[2]:null;
                    if(keyStr==null || cipherText==null){
                        System.err.println("syntax error!must be:decrypt key cipherText");
                        continue;
                    }
                    des.setKeyByHexStr(keyStr);
                    byte[] plain=des.decrypt(des.hexStrToByteArr(cipherText));
                    System.out.println("PlainText:"+new String(plain,"UTF-8"));
                }else if(action.equals("decrypt_iv")){
                    // The same CBC transformation and IV as encrypt_iv must be used for the
                    // plaintext to come back.
                    des.getCipherInstParam="DES/CBC/PKCS5Padding";
                    // When four tokens are present ivStr is non-null, so the check below tests
                    // only key and ciphertext.
                    keyStr=args.length>3?args[1]:null;
                    ivStr=args.length>3?args[2]:null;
                    cipherText=args.length>3?args[3]:null;
                    if(keyStr==null || cipherText==null){
                        System.err.println("syntax error!must be:decrypt key cipherText");
                        continue;
                    }
                    des.setKeyByHexStr(keyStr);
                    des.setIvByHexStr(ivStr);
                    byte[] plain=des.decrypt(des.hexStrToByteArr(cipherText));
                    System.out.println("PlainText:"+new String(plain,"UTF-8"));
                }else {
                    System.err.println("unsuported action:"+action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on "quit" or end of input; closing the reader also closes System.in.
        br.close();

    }
}
