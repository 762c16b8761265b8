package com.syvalor.nio.codec.sign;

import java.nio.ByteBuffer;

/**签名接口<br>
 * 用于从ByteBuffer分辨是否指定编解码的数据<br>
 * **/
public interface Signature {

	/**判断提供的字节序列bb是否和该签名匹配<br>
	 * 1.true--匹配<br>
	 * 2.false--不匹配<br>
	 * 3.null--无法确定是否匹配<br>
	 * **/
	Boolean matches(ByteBuffer bb);
	
	/**检验设置规则是否正确<br>
	 * @return null--校验规则正确<br>
	 * @return notnull--错误描述<br>*/
	String checkRule();

}
