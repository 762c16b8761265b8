/*
 * Decodes a text message head through TextEndTokenConverter. The head is read as bytes up to an
 * end token, which the no-arg constructor sets on inherited fields to CRLF CRLF with at most 2048
 * bytes. The decoded string becomes a NetReadableHead of the configured class, or of the base
 * class when none is set. Encoding goes the other way through the head's toString.
 * getDataLen(Object) measures that same toString text.
 */
package com.syvalor.nio.codec.convert;

/**
 * 网络协议的可读型报文头转换器,默认使用HTTP协议的报文头格式并且使用以2个CR和LR结尾，这些属性支持通过配置来修改。默认协议类为
 * {@link NetReadableHead}。
 * 此实现无法读取带内嵌报文头的数据(即报文头中含有\r\n\r\n)，包括报文体中有内嵌文本形式的报文头(即报文体中有\r\n\r\n)
 * 
 *
 */
public class NetReadableHeadConverter extends TextEndTokenConverter {
	public static final String KEY = "NET_HEAD";

	private Class<? extends NetReadableHead> headCls;

	private String netHeadCls;

	public NetReadableHeadConverter() {
		this.maxLength = 2048;
		this.endToken = new byte[] { '\r', '\n', '\r', '\n' };
	}

	public NetReadableHeadConverter(String netHeadCls) {
		this();
		setNetHeadCls(netHeadCls);
	}

	/**
	 * @param maxLen
	 *            最大长度
	 * @param endToken
	 *            结束标志
	 * @param charset
	 *            编码
	 */
	public NetReadableHeadConverter(int maxLen, byte[] endToken, String charset) {
		// Unlike the no-arg constructor, this takes length, end token and charset from the
		// arguments and sets no defaults of its own.
		super(maxLen, endToken, charset);
	}

	public NetReadableHeadConverter(int maxLen, byte[] endToken,
			String charset, String netHeadCls) {
		this(maxLen, endToken, charset);
		this.setNetHeadCls(netHeadCls);
	}

	/**
	 * @param maxLen
	 *            最大长度
	 * @param textEndToken
	 *            结束标志
	 * @param charset
	 *            编码
	 */
	public NetReadableHeadConverter(int maxLen, String textEndToken,
			String charset) {
		super(maxLen, textEndToken, charset);
	}

	@Override
	protected Object fromRawData(byte[] data) {
		String content = (String) super.fromRawData(data);
		NetReadableHead head;
		if (headCls != null) {
			try {
				// The head class needs an accessible no-arg constructor, and a reflection failure
				// is rethrown unchecked.
				head = headCls.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			head = new NetReadableHead();
		}

		// setContent needs at least one CRLF in the decoded text, because it splits off the first
		// line there.
		head.setContent(content);
		return head;
	}

	@Override
	protected byte[] toRawData(Object value) {
		NetReadableHead head = (NetReadableHead) value;
		String content = head.toString();
		return super.toRawData(content);
	}

	@Override
	public int getDataLen(Object codecBlock) {
		NetReadableHead head = (NetReadableHead) codecBlock;
		String string = head.toString();
		return super.getDataLen(string);
	}

	public String getNetHeadCls() {
		return netHeadCls;
	}

	/**
	 * The class is loaded with this class's own class loader. netHeadCls is only stored after
	 * loading succeeds, and a missing class throws RuntimeException.
	 */
	public void setNetHeadCls(String netHeadCls) {

		ClassLoader cld = this.getClass().getClassLoader();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends NetReadableHead> headCls = (Class<? extends NetReadableHead>) cld
					.loadClass(netHeadCls);
			this.headCls = headCls;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		this.netHeadCls = netHeadCls;
	}

}
