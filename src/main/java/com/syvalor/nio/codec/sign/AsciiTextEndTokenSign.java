/*
 * End-token signature that also applies TextCheckByte, which accepts only printable ASCII bytes
 * 0x20..0x7E. The constructors mirror EndTokenSign's: by default a 1024-byte scan limit and the CR
 * LF token.
 */
package com.syvalor.nio.codec.sign;

/**Ascii文本结束标签签名<br>*/
public class AsciiTextEndTokenSign extends EndTokenSign{
	
	public static final String KEY="ASCII_TEXT_END_TOKEN";
	
	public static class TextCheckByte implements EndTokenSign.CheckByte{

		@Override
		public boolean checkIt(byte b) {
			int v=b&0xFF;
			if(v>=0x20 && v<=0x7e)return true;//ascii可见字符
			return false;
		}
		
	}
	
	public AsciiTextEndTokenSign(){
		this(1024);
	}
	
	/**增加最大允许扫描的字节长度为maxLen限制*/
	public AsciiTextEndTokenSign(int maxLen){
		this(maxLen,DFTEND_TOKEN);
	}
	
	/**增加最大允许扫描的字节长度为maxLen限制,endToken--结束标签*/
	public AsciiTextEndTokenSign(int maxLen,byte[] endToken){
		super(maxLen,endToken);
		// Set after super() to replace the inherited null check, which accepts any byte.
		checkByte=new TextCheckByte();
	}
	
	/**增加最大允许扫描的字节长度为maxLen限制,指定结束标签的文本,及其字符编码*/
	public AsciiTextEndTokenSign(int maxLen,String textEndToken,String charset){
		super(maxLen,textEndToken,charset);
		checkByte=new TextCheckByte();
	}	

}
