package com.syvalor.nio.codec;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.syvalor.nio.codec.convert.TestBitFixedBinConverter;
import com.syvalor.nio.codec.convert.TestBitObject;
import com.syvalor.util.CommonUtil;

public class ConverterRoundTripTest
{
	@Test
	public void everyConverterOfTheJsonMessageDecodesWhatItEncodes()
	{
		SignatureCodecFactory factory = new SignatureCodecFactory("com/syvalor/nio/codec/T_NIO_converters.json", null);
		CodecObject obj = factory.getCodecObject("CONV_ALL");
		String txt = "gr\u00fc\u00dfe";
		String expTxt = "by expression";
		TestBitFixedBinConverter bitConv = (TestBitFixedBinConverter) obj.getCodecMsgDef().getCodecBlockDefs()[9].getConverter();
		TestBitObject bits = new TestBitObject(new byte[4], bitConv);
		bits.setValue("V", 2);
		bits.setValue("M", true);
		bits.setValue("PT", 96);
		bits.setValue("SEQNUM", 991);
		obj.setBizFieldValue("BCD", 81002);
		obj.setBizFieldValue("F_BE", 3.25f);
		obj.setBizFieldValue("F_LE", -19.5f);
		obj.setBizFieldValue("IP", "10.1.2.250");
		obj.setBizFieldValue("LEN", (short) (txt.getBytes(StandardCharsets.UTF_8).length + 1));
		obj.setBizFieldValue("TXT", txt);
		obj.setBizFieldValue("LEN2", expTxt.length());
		obj.setBizFieldValue("EXP_TXT", expTxt);
		obj.setBizFieldValue("LINE", "one line");
		obj.setBizFieldValue("BITS", bits);

		ByteBuffer bb = ByteBuffer.allocate(256);
		assertEquals(CodecObject.CodecResult.OK, obj.encode(bb));
		bb.flip();
		assertEquals("BCD is packed two digits a byte", "081002", CommonUtil.encodeHex(new byte[] { bb.get(0), bb.get(1), bb.get(2) }));

		CodecObject back = factory.getCodecObject("CONV_ALL");
		assertEquals(CodecObject.CodecResult.OK, back.decode(bb));
		assertEquals(0, bb.remaining());
		assertEquals(81002, ((Number) back.getBizFieldValue("BCD")).intValue());
		assertEquals(3.25f, (Float) back.getBizFieldValue("F_BE"), 0f);
		assertEquals(-19.5f, (Float) back.getBizFieldValue("F_LE"), 0f);
		assertEquals("10.1.2.250", back.getBizFieldValue("IP"));
		assertEquals(txt, back.getBizFieldValue("TXT"));
		assertEquals(expTxt, back.getBizFieldValue("EXP_TXT"));
		assertEquals("one line", back.getBizFieldValue("LINE"));
		TestBitObject bitsBack = (TestBitObject) back.getBizFieldValue("BITS");
		assertEquals(2, ((Number) bitsBack.getValue("V")).intValue());
		assertEquals(true, bitsBack.getValue("M"));
		assertEquals(false, bitsBack.getValue("P"));
		assertEquals(96, ((Number) bitsBack.getValue("PT")).intValue());
		assertEquals(991, ((Number) bitsBack.getValue("SEQNUM")).intValue());
	}
}
