/*
 * Matches when the buffer holds the given content bytes at a fixed offset from its current
 * position. The bytes are read with absolute gets, so the buffer position is not moved. If too few
 * bytes are available, matches returns null (undetermined) rather than false.
 */
package com.syvalor.nio.codec.sign;

import com.syvalor.nio.codec.CodecUtil;
import com.syvalor.util.CommonUtil;

import java.nio.ByteBuffer;

/**固定位置内容签名<br>
 * 1.index--内容值在内容字节中的所处位置,须大于等于0<br>
 * 2.content--具体的内容字节<br>*/
public class  FixedPosContentSign implements Signature{
	
	public static final String KEY="FIXED_POS_CONTENT";
	
	/**
	 * The default of -1 fails checkRule until an index is set.
	 */
	private int index=-1;
	private byte[] content;

	public FixedPosContentSign(){}
	
	/**固定位置内容签名<br>
	 * 1.index--内容值在内容字节中的所处位置,须大于等于0<br>
	 * 2.content--具体的内容字节<br>*/
	public FixedPosContentSign(int index, byte[] content) {
		this.index = index;
		this.content = content;
	}
	
	/**固定位置内容签名<br>
	 * 1.index--内容值在内容字节中的所处位置,须大于等于0<br>
	 * 2.content--具体的文本<br>*/
	public FixedPosContentSign(int index, String textContent,String charset) {
		this.index = index;
		this.content = CodecUtil.toBytes(textContent,charset);
	}

	/**hex编码的内容*/
	public void setContentHex(String contentHex) {
		this.content=CommonUtil.hexStrToByteArr(contentHex);
	}

	/**文本类型的内容*/
	public void setContenntText(String contentText) {
		// Uses the platform default charset.
		this.content=contentText.getBytes();
	}
	
	@Override
	public Boolean matches(ByteBuffer bb) {
		int contentLen=content.length;
		int pos=bb.position();
		// Enough data means remaining ≥ index+length. For example, index 2 with 3 content bytes
		// needs at least 5 remaining.
		if(bb.remaining()>=index+contentLen){
			for(int i=0;i<contentLen;i++){
				byte orig=bb.get(pos+index+i);
				byte d=content[i];
				if(orig!=d)return false;
			}
			return true;
		}else{
			return null;
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	@Override
	public String checkRule() {
		if(index<0)return "FixedPosContentSign.index must be >=0";
		if(content==null || content.length==0)return "FixedPosContentSign.content must be value";
		return null;
	}

}
