package com.syvalor.nio.codec.convert;

/**
 * 网络协议的包体,原始字节由NetBodyConverter按报文头给出的长度读出;子类决定如何解释(如NetStringBody)
 */
public abstract class NetBody
{
	protected byte[] rawData;

	public void setRawData(byte[] rawData)
	{
		this.rawData = rawData;
	}

	public byte[] getRawData()
	{
		return this.rawData;
	}
}
