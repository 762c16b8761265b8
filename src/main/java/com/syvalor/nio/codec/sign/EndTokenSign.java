/*
 * Matches a buffer by searching for an end-token byte sequence within a maximum scan length,
 * optionally testing each byte with a CheckByte. matches delegates the search to
 * CodecUtil.findEndToken and maps its result to the three-state answer of Signature. A result of
 * -1 becomes false, -2 becomes null (undetermined), and any other value becomes true.
 */
package com.syvalor.nio.codec.sign;

import com.syvalor.nio.codec.CodecUtil;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;

/**结束标签签名<br>
 * endToken--结束标签<br>
 * maxLength--最大允许扫描的字节长度<br>
 * checkByte--判断byte是否满足条件，为null时表示什么条件都满足
 * */
public class EndTokenSign implements Signature{
	
	public static final String KEY="END_TOKEN";
	/**
	 * Default token is CR LF.
	 */
	public static final byte[] DFTEND_TOKEN=new byte[]{0x0d,0x0a};
	
	protected int maxLength;
	protected byte[] endToken;
	protected CheckByte checkByte=null;//判断byte是否满足条件，默认什么条件都满足
	
	public static interface CheckByte{
		boolean checkIt(byte b);
	}

	public EndTokenSign(){
		this(1024);
	}
	
	/**增加最大允许扫描的字节长度为maxLen限制*/
	public EndTokenSign(int maxLen){
		this(maxLen,DFTEND_TOKEN);
	}
	
	/**增加最大允许扫描的字节长度为maxLen限制,endToken--结束标签*/
	public EndTokenSign(int maxLen,byte[] endToken){
		this.maxLength=maxLen;
		this.endToken=endToken;
	}
	
	/**增加最大允许扫描的字节长度为maxLen限制,指定结束标签的文本,及其字符编码*/
	public EndTokenSign(int maxLen,String textEndToken,String charset){
		this.maxLength=maxLen;
		this.endToken=CodecUtil.toBytes(textEndToken,charset);
	}

	/**hex格式结束标签*/
	public void setEndTokenHex(String endTokenHex) {
		this.endToken=CommonUtil.hexStrToByteArr(endTokenHex);
	}

	/**文本结束标签*/
	public void setEndTokenText(String endTokenText) {
		// Uses the platform default charset, unlike the constructor that takes an explicit
		// charset.
		this.endToken=endTokenText.getBytes();
	}

	@Override
	public Boolean matches(ByteBuffer bb) {
		int idx=CodecUtil.findEndToken(bb,endToken,maxLength,checkByte);
		if(idx==-1)return false;
		if(idx==-2)return null;
		return true;
	}

	@Override
	public String checkRule() {
		return null;
	}

}
