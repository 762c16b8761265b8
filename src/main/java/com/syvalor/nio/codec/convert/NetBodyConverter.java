/*
 * Decodes the body of a message that has a text head. getDataLen takes the byte count from the
 * Content-Length of the NetReadableHead already stored under headBizName (default "HEAD"), so the
 * head block must be decoded first. The inherited VarBinConverter flow then passes those bytes to
 * fromRawData. fromRawData wraps them in a new NetBody of the configured class, or in a
 * NetStringBody when no class is set. toRawData returns the body's stored bytes.
 */
package com.syvalor.nio.codec.convert;

import com.syvalor.nio.codec.CodecObject;

import java.nio.ByteBuffer;

/**
 * 网络协议的包体转换器。进行本类型的转换之前一定要有网络协议的转换型报文头转换器({@link NetReadableHeadConverter})，否则无法确定包体长度。
 * 默认bodyCls为{@link NetStringBody}，这样的话包体对象就是可读的文本
 * 
 *
 */
public class NetBodyConverter extends VarBinConverter {
	public static final String KEY = "NET_BODY";

	private String headBizName = "HEAD";

	private String netBodyCls;

	private Class<? extends NetBody> bodyCls;

	public NetBodyConverter() {
	}

	public NetBodyConverter(String netBodyCls) {
		setNetBodyCls(netBodyCls);
	}

	@Override
	public int getDataLen(ByteBuffer byteBuffer, CodecObject codecObject) {
		if (codecObject != null) {
			NetReadableHead head = (NetReadableHead) codecObject
					.getBizFieldValue(headBizName);
			int value = head.getBodyContentLength();
			if (value >= 0) {
				return value;
			} else {
				throw new RuntimeException("getDataLen must be return >=0,but:"
						+ "[" + value + "]");
			}
		}

		return -1;
	}

	@Override
	public Object buildTestData(CodecObject codecObject, Object advisedObj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDBFieldType() {
		return "VARCHAR(1024)";
	}

	@Override
	public String checkRule() {
		return null;
	}

	@Override
	protected Object fromRawData(byte[] data) {
		NetBody netBody;
		if (bodyCls != null) {
			try {
				// The body class needs an accessible no-arg constructor, and any reflection
				// failure is rethrown as an unchecked exception.
				netBody = bodyCls.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		} else {
			netBody = new NetStringBody();
		}

		netBody.setRawData(data);
		return netBody;
	}

	@Override
	protected byte[] toRawData(Object value) {
		NetBody netBody = (NetBody) value;
		return netBody.getRawData();
	}

	@Override
	public int getDataLen(Object codecBlock) {
		throw new UnsupportedOperationException();
	}

	protected String getHeadBizName() {
		return headBizName;
	}

	protected void setHeadBizName(String headBizName) {
		this.headBizName = headBizName;
	}

	public String getNetBodyCls() {
		return netBodyCls;
	}

	/**
	 * The class is loaded with this class's own class loader. netBodyCls is only recorded after
	 * loading succeeds, and a missing class throws RuntimeException.
	 */
	public void setNetBodyCls(String netBodyCls) {
		ClassLoader cld = this.getClass().getClassLoader();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends NetBody> bodyCls = (Class<? extends NetBody>) cld
					.loadClass(netBodyCls);
			this.bodyCls = bodyCls;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.netBodyCls = netBodyCls;
	}

}
