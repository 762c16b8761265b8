/*
 * Writes numbers, strings and byte blocks to byte streams with the high byte first, and reads them
 * back. It also copies data between streams, readers, writers, channels and files, reads filtered
 * lines, and loads text resources. Writers and readers work in pairs: a record from
 * writeMagicString or writeBytes starts with a 4-byte length prefix, and readString,
 * readStringWithLen or readBytes reads it back. A zero length marks an empty record. Most
 * IOExceptions are rethrown inside a RuntimeException, and the bounded copies never read past the
 * requested size, so the next record stays in the stream.
 */
package com.syvalor.util.stream;

import com.syvalor.util.log.AbstractLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

/**
 * 流操作工具
 * 
 */
public final class StreamUtil
{
	/** 写入一个short */
	public static void writeShort(OutputStream os, short v)
	{
		try
		{
			// High byte first, so v = 0x1234 writes 0x12 and then 0x34. OutputStream.write keeps
			// only the low 8 bits; the mask just makes that visible.
			os.write((v >>> 8) & 0xFF);
			os.write((v >>> 0) & 0xFF);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 将int数值写入一个stream,采用高字节在前的定义
	 * 
	 * @param os
	 * @param integer
	 */
	public static void writeInteger(OutputStream os, int integer)
	{
		try
		{
			// The order matches readInteger, so 258 is written as 00 00 01 02.
			os.write((integer >>> 24) & 0xFF);
			os.write((integer >>> 16) & 0xFF);
			os.write((integer >>> 8) & 0xFF);
			os.write((integer >>> 0) & 0xFF);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static void writeFloat(OutputStream os, float f)
	{
		// The raw IEEE 754 bits are written so readFloat returns the same value. floatToIntBits
		// maps every NaN to the single canonical NaN.
		int i = Float.floatToIntBits(f);
		writeInteger(os, i);
	}
	
	/** 向OutputStream输出一个long */
	public static void writeLong(OutputStream os, long v)
	{
		try
		{
			// The eight bytes are built in one array and sent with one write call, high byte
			// first, as readLong expects.
			byte[] writeBuffer = new byte[8];
			writeBuffer[0] = (byte) (v >>> 56);
			writeBuffer[1] = (byte) (v >>> 48);
			writeBuffer[2] = (byte) (v >>> 40);
			writeBuffer[3] = (byte) (v >>> 32);
			writeBuffer[4] = (byte) (v >>> 24);
			writeBuffer[5] = (byte) (v >>> 16);
			writeBuffer[6] = (byte) (v >>> 8);
			writeBuffer[7] = (byte) (v >>> 0);
			os.write(writeBuffer, 0, 8);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static void writeDouble(OutputStream os, double d)
	{
		// Uses the same bit-level encoding as writeFloat, on the 64-bit path.
		long l = Double.doubleToLongBits(d);
		writeLong(os, l);
	}
	
	/**
	 * 写入一个字符串到stream,长度以负数写入,每个字节与长度低8位异或后写入
	 * 
	 * @param os
	 * @param charset
	 * @param str
	 */
	public static void writeString(OutputStream os, String charset, String str)
	{
		// Delegates, so every string this class writes uses the negative-length, XOR-masked
		// format.
		writeMagicString(os, charset, str);
	}
	
	/**
	 * 写入一个字符串到stream,长度以负数写入,每个字节与长度低8位异或后写入
	 * 
	 * @param os
	 * @param charset
	 * @param str
	 */
	public static void writeMagicString(OutputStream os, String charset, String str)
	{
		// Null and "" both become a bare zero length. readStringWithLen turns that into null or an
		// exception, so an empty string never comes back as empty.
		if (str == null || str.equals(""))
		{
			// 表示空的stream记录
			writeInteger(os, 0);
		}
		else
		{
			byte[] bs;
			try
			{
				if (charset == null || charset.equals(""))
				{
					// With no charset the platform default encoding is used, so the writer and the
					// reader must agree on it.
					bs = str.getBytes();
				}
				else
				{
					bs = str.getBytes(charset);
				}
				int len = bs.length;
				// The negative sign tells readStringWithLen to undo the masking. The length counts
				// encoded bytes, not characters.
				writeInteger(os, -len);// 魔术int值
				// Only the low 8 bits of the length form the mask. For 300 bytes the mask is 300 -
				// 256 = 44; for exactly 256 bytes the mask is 0 and the bytes go out unchanged.
				byte magicNum = (byte) len;
				for (int i = 0; i < len; i++)
				{
					// This masks the array that getBytes returned, in place; str itself is not
					// touched.
					bs[i] ^= magicNum;
				}
				os.write(bs);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	public static void writeBytes(OutputStream os, byte[] bs)
	{
		// As with strings, null and empty arrays share the zero-length record, and readBytes turns
		// it back into null.
		if (bs == null || bs.length == 0)
		{
			// 表示空的stream记录
			writeInteger(os, 0);
		}
		else
		{
			writeInteger(os, bs.length);
			try
			{
				os.write(bs);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	public static void writeBytesFromInputStream(OutputStream os, InputStream is, int len)
	{
		// A negative len is still written as a prefix, and then inputStreamMoveOutputStream
		// rejects it, leaving a partial record in os.
		if (len == 0)
			writeInteger(os, 0);
		else
		{
			writeInteger(os, len);
			// Copies exactly len bytes and fails if is ends first, so after a normal return the
			// prefix matches the bytes that follow.
			inputStreamMoveOutputStream(is, os, len);
		}
	}
	
	/**
	 * 从流中读满整个byte数组,流提前结束时抛出EOFException
	 * 
	 * @param is
	 * @param b
	 * @throws IOException
	 */
	public static void readFully(InputStream is, byte[] b) throws IOException
	{
		int len = b.length;
		if (len < 0) throw new IndexOutOfBoundsException();
		int n = 0;
		while (n < len)
		{
			// One read call may return fewer bytes than asked for, so the loop keeps asking for
			// the rest; a -1 before the array is full becomes EOFException.
			int count = is.read(b, n, len - n);
			if (count < 0) throw new EOFException();
			n += count;
		}
	}
	
	/**
	 * 从流中读取指定长度的字节,按实际到达的数据分块累积,流提前结束时抛出EOFException
	 */
	private static byte[] readFullyWithLen(InputStream is, int len) throws IOException
	{
		if (len < 0) throw new RuntimeException("invalid length " + len);
		// Small lengths are allocated at once. Larger ones grow in 4096-byte chunks, so memory
		// follows the data that actually arrives, not a length prefix taken from the stream.
		if (len <= 4096)
		{
			byte[] b = new byte[len];
			readFully(is, b);
			return b;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		byte[] buf = new byte[4096];
		int remaining = len;
		while (remaining > 0)
		{
			// Never asks for more than is still owed, so the bytes of the next record stay unread.
			int count = is.read(buf, 0, Math.min(buf.length, remaining));
			if (count < 0) throw new EOFException();
			bos.write(buf, 0, count);
			remaining -= count;
		}
		return bos.toByteArray();
	}
	
	public static int readByte(InputStream is)
	{
		try
		{
			int intTmp = is.read();
			// read returns -1 at end of stream, and that becomes an unchecked error; any other
			// result is an unsigned value from 0 to 255.
			if (intTmp == -1) throw new RuntimeException("inputstream is not enough when read byte");
			return intTmp;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static short readShort(InputStream is)
	{
		int ch1, ch2;
		try
		{
			ch1 = is.read();
			ch2 = is.read();
			// Bytes are otherwise 0..255, so if either read returns -1 the OR is negative.
			if ((ch1 | ch2) < 0) throw new EOFException();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// The cast keeps the low 16 bits, so the bytes FF FE give -2.
		return (short) ((ch1 << 8) + (ch2 << 0));
		
	}
	
	/**
	 * 从流中读取一个Int32的整型数
	 * 
	 * @param is
	 * @param ch1
	 *            已经读入的第一个byte(高位)
	 * @return
	 */
	public static int readIntegerExcept1(InputStream is, int ch1)
	{
		int ch2, ch3, ch4;
		try
		{
			ch2 = is.read();
			ch3 = is.read();
			ch4 = is.read();
			// ch1 comes from the caller, so a -1 it passed in, from its own read at end of stream,
			// is caught here too.
			if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// For a caller that has already read the high byte. With ch1 = 0 and the next bytes 00 01
		// 02 the result is 258.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		
	}
	
	/**
	 * 从流中读取一个Int32的整型数
	 * 
	 * @param is
	 * @return
	 */
	public static int readInteger(InputStream is)
	{
		int ch1, ch2, ch3, ch4;
		try
		{
			ch1 = is.read();
			ch2 = is.read();
			ch3 = is.read();
			ch4 = is.read();
			if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		// ch1 << 24 lands in the sign bit, so FF FF FF FB decodes to -5, the prefix
		// writeMagicString uses for a 5-byte string.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
		
	}
	
	/**
	 * 从流中读取一个Int64的长整型数
	 * 
	 * @param is
	 * @return 返回长整型数
	 */
	public static long readLong(InputStream is)
	{
		try
		{
			byte[] readBuffer = new byte[8];
			readFully(is, readBuffer);
			// Only the first byte keeps its sign through the widening cast. The other bytes are
			// masked with 255 so a negative byte cannot fill the higher bits with ones.
			return (((long) readBuffer[0] << 56) + ((long) (readBuffer[1] & 255) << 48)
					+ ((long) (readBuffer[2] & 255) << 40) + ((long) (readBuffer[3] & 255) << 32)
					+ ((long) (readBuffer[4] & 255) << 24) + ((readBuffer[5] & 255) << 16)
					+ ((readBuffer[6] & 255) << 8) + ((readBuffer[7] & 255) << 0));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static float readFloat(InputStream is)
	{
		int i = readInteger(is);
		return Float.intBitsToFloat(i);
	}
	
	public static double readDouble(InputStream is)
	{
		long d = readLong(is);
		return Double.longBitsToDouble(d);
	}
	
	/**
	 * 从流中读取一个以字符串形式保存的double,先读一个字节的长度,再读该长度的字符串
	 * 
	 * @param is
	 * @param charset
	 * @return
	 */
	public static double readDoubleByStr(InputStream is, String charset)
	{
		try
		{
			// The length is one unsigned byte, so the text holds at most 255 bytes. At end of
			// stream read gives -1, which readFullyWithLen rejects as an invalid length.
			int strLen = is.read();// 字符串长度
			byte[] bs = readFullyWithLen(is, strLen);
			// Here charset goes straight to the String constructor, with no default-encoding path
			// for null or "" as readStringWithLen has.
			String strTmp = new String(bs, charset);
			return Double.parseDouble(strTmp);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 从流中读取一个String类型对象,长度已经读出;长度为负数时按magicString解码
	 * 
	 * @param is
	 * @param charset
	 * @param allowNull
	 *            允许null返回(即如果数据条目长度为0时,是否可以返回null)
	 * @param strLen
	 *            已读取出的字符串长度,如果返回的字符串是"magic的",必须是负数
	 * @return
	 */
	public static String readStringWithLen(InputStream is, String charset, boolean allowNull, int strLen)
	{
		try
		{
			if (strLen == 0)
			{
				if (allowNull) return null;
				throw new RuntimeException("string length mustn't 0");
			}
			boolean magic = false;
			if (strLen < 0)
			{
				// 负长度表示每个字节都与长度低8位做过异或
				magic = true;
				// For example, a prefix of -5 means 5 bytes, each XORed with 5; the same XOR below
				// restores them.
				strLen = -strLen;
			}
			// A positive length is read without unmasking, so plain length-prefixed text is
			// accepted as well.
			byte[] bs = readFullyWithLen(is, strLen);
			if (magic)
			{
				byte magicNum = (byte) strLen;
				for (int i = 0; i < strLen; i++)
				{
					bs[i] ^= magicNum;
				}
			}
			String strTmp;
			if (charset == null || "".equals(charset))
				strTmp = new String(bs);
			else
				strTmp = new String(bs, charset);
			return strTmp;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 从流中读取一个String类型对象,使用长度紧跟后字符串这种定义
	 * 
	 * @param is
	 * @param charset
	 * @param allowNull
	 *            允许null返回(即如果数据条目长度为0时,是否可以返回null)
	 */
	public static String readString(InputStream is, String charset, boolean allowNull)
	{
		// The 4-byte prefix is read here. Call readStringWithLen directly only when the prefix has
		// already been read, for example through readIntegerExcept1.
		int strLen = readInteger(is);
		return readStringWithLen(is, charset, allowNull, strLen);
	}
	
	public static byte[] readBytes(InputStream is) 
	{
		
		try {
			int strLen = readInteger(is);
			// A zero prefix gives null, not an empty array; a negative prefix makes
			// readFullyWithLen throw.
			if (strLen == 0) return null;
			return readFullyWithLen(is, strLen);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static int readBytes(InputStream is, OutputStream os)
	{
		int strLen = readInteger(is);
		// Returns the number of bytes copied, or 0 for an empty record; a negative prefix is
		// rejected by the bounded copy.
		if (strLen == 0) return strLen;
		inputStreamMoveOutputStream(is, os, strLen);
		return strLen;
	}
	
	public static void writeEndSign(OutputStream os)
	{
		// The marker is CR LF CR LF (13, 10, 13, 10), the four bytes checkEndSign expects.
		byte[] ints = new byte[] {13, 10, 13, 10};
		try
		{
			os.write(ints);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static void writeEndSign(Writer writer)
	{
		byte[] ints = new byte[] { 13, 10, 13, 10 };
		try
		{
			// The four bytes are turned into characters with the platform default charset before
			// being written.
			writer.write(new String(ints));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void checkEndSign(InputStream is)
	{
		try
		{
			byte ints[] = new byte[] {13, 10, 13, 10};
			for (int i = 0; i < ints.length; i++)
			{
				// A -1 at end of stream never equals a marker byte, so a cut-off stream also fails
				// here. Bytes read before a mismatch are already consumed.
				int intTmp = is.read();
				if (intTmp != ints[i]) throw new RuntimeException("expect \\r\\n\\r\\n,but not found");
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * 读取inputStream中的内容,向DataOutput中输出.
	 *
	 * @param is
	 * @param os
	 */
	public static void inputStreamMoveDataOutput(InputStream is, DataOutput os)
	{
		int bufferSize = 4096;
		byte[] bs = new byte[bufferSize];
		try {
			// Copies until end of stream. DataOutput has no flush, so unlike
			// inputStream2OutputStream nothing is flushed, and neither side is closed.
			int i = is.read(bs);
			while (i != -1)
			{
				os.write(bs, 0, i);
				i = is.read(bs);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 读取inputStream中的内容,向outputStream中输出.
	 *
	 * @param is
	 * @param os
	 */
	public static void inputStream2OutputStream(InputStream is, OutputStream os, int bufferSize)
	{
		byte[] bs = new byte[bufferSize];
		try
		{
			// Copies until read returns -1, then flushes os. Neither stream is closed; the caller
			// owns both.
			int i = is.read(bs);
			while (i != -1)
			{
				os.write(bs, 0, i);
				i = is.read(bs);
			}
			os.flush();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * 读取inputStream中的内容,向outputStream中输出
	 * 
	 * @param is
	 * @param os
	 */
	public static void inputStreamMoveOutputStream(InputStream is, OutputStream os)
	{
		int bufferSize = 4096;
		inputStream2OutputStream(is,os,bufferSize);
	}
	
	/**
	 * 读取reader中的内容,向writer中输出.
	 * 
	 * 
	 */
	public static void readerMoveWriter(Reader reader, Writer writer)
	{
		int bufferSize = 4096;
		// Same loop as the byte copies, for characters; the writer is flushed but not closed.
		char[] bs = new char[bufferSize];
		try
		{
			int i = reader.read(bs);
			while (i != -1)
			{
				writer.write(bs, 0, i);
				i = reader.read(bs);
			}
			writer.flush();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 输入流向一个OutputStream中输出,指定输出大小,防止多读
	 *
	 * @param is
	 * @param os
	 */
	public static void inputStreamMoveOutputStream(InputStream is, OutputStream os, int moveSize)
	{
		if (moveSize < 0) throw new RuntimeException("invalid length " + moveSize);
		// The buffer is never larger than moveSize, so a small copy does not allocate 4096 bytes.
		int bufferSize = (moveSize >= 4096) ? 4096 : moveSize;
		byte[] bs = new byte[bufferSize];
		try
		{
			int len = bs.length;
			if (len > moveSize) len = moveSize;
			int i = is.read(bs, 0, len);
			while (i != -1)
			{
				moveSize -= i;
				os.write(bs, 0, i);
				len = bs.length;
				// Each request is capped at the bytes still owed. For moveSize 5000, if the first
				// read fills 4096 bytes, the next asks for 904, and then len 0 ends the loop.
				if (len > moveSize) len = moveSize;
				// This break is the normal exit: everything has been copied. If the loop ends on i
				// == -1 instead, len is still positive.
				if (len == 0) break;
				i = is.read(bs, 0, len);
				
			}
			// len here is the size of the next request, capped at the buffer length, so the
			// message may report fewer bytes than are actually missing.
			if (len > 0)
				throw new RuntimeException(new StringBuilder("read from inputstream,lack ").append(len).append(" bytes!").toString());
			os.flush();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 输入流向一个WritableByteChannel中输出,指定输出大小,防止多读
	 * 
	 * @param is
	 * @param chnl
	 */
	public static void inputStreamMoveChannel(InputStream is, WritableByteChannel chnl, int moveSize)
	{
		if (moveSize < 0) throw new RuntimeException("invalid length " + moveSize);
		int bufferSize = (moveSize >= 4096) ? 4096 : moveSize;
		byte[] bs = new byte[bufferSize];
		try
		{
			int len = bs.length;
			if (len > moveSize) len = moveSize;
			int i = is.read(bs, 0, len);
			while (i != -1)
			{
				moveSize -= i;
				final ByteBuffer bb = ByteBuffer.wrap(bs, 0, i);
				// A channel write may take only part of the buffer, so it is repeated until the
				// chunk is drained before the next read.
				while (bb.hasRemaining())
				{
					chnl.write(bb);
				}
				len = bs.length;
				if (len > moveSize) len = moveSize;
				if (len == 0) break;
				i = is.read(bs, 0, len);
			}
			// Unlike the OutputStream version, this neither flushes nor closes the channel.
			if (len > 0)
				throw new RuntimeException(new StringBuilder("read from inputstream,lack ").append(len).append(" bytes!").toString());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 读取inputStream中的内容,向File中输出
	 * 
	 * @param is
	 * @param file
	 *             要写入的文件
	 */
	public static void inputStreamMoveFile(InputStream is, File file)
	{
		if (file.isDirectory()) throw new RuntimeException(String.format("Directory '%s' can not be write as File", file));
		FileOutputStream fos = null;
		try
		{
			// FileOutputStream truncates an existing file. is is read to its end but not closed,
			// while fos is closed in finally even on failure.
			fos = new FileOutputStream(file);
			inputStreamMoveOutputStream(is, fos);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try
			{
				if (fos != null) fos.close();
			}
			catch (IOException e)
			{
				// ignore
			}
		}
	}
	
	/**
	 * 读取inputStream中的内容,返回一个String
	 * 
	 * @param is
	 * @param charEncode
	 *            读取的input字符编码
	 * @return
	 */
	public static String inputStreamToString(InputStream is, String charEncode)
	{
		// Decodes the whole stream into memory through inputStreamToWriter; is is left open.
		StringWriter sw = new StringWriter(0x400);
		inputStreamToWriter(is, charEncode, sw);
		return sw.toString();
	}
	
	/**
	 * 读取inputStream中的内容,写入writer
	 * 
	 * @param is
	 * @param charEncode
	 *            读取的input字符编码
	 * @param writer
	 */
	public static void inputStreamToWriter(InputStream is, String charEncode, Writer writer)
	{
		final int bufferSize = 0x400;
		char[] bs = new char[bufferSize];
		InputStreamReader isr;
		// A null or empty charEncode falls back to the platform default encoding. Text is decoded
		// 1024 characters at a time.
		if (charEncode == null || "".equals(charEncode))
			isr = new InputStreamReader(is);
		else
			try
			{
				isr = new InputStreamReader(is, charEncode);
			}
			catch (UnsupportedEncodingException e1)
			{
				throw new RuntimeException(e1);
			}
		try
		{
			int i = isr.read(bs);
			
			while (i != -1)
			{
				writer.write(bs, 0, i);
				i = isr.read(bs);
			}
			writer.flush();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 按默认编码以行为单位读入字符数组. <br>
	 * 每行前后空白字符会自动裁减, 空行及以#或//开始的行被跳过.
	 * 
	 * @param is 输入流
	 * @return 行字符串数组, 返回null表示没有数据!
	 */
	public static String[] readLinesFromStream(InputStream is)
	{
		// Stays null until a line is kept, which is how input with no usable lines returns null
		// rather than an empty array.
		ArrayList<String> strList = null;
		
		// Uses the platform default charset. Closing this reader in finally also closes is.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try
		{
			String line = reader.readLine();
			while (line != null)
			{
				// Trimming comes before the comment test, so "  # note" and "  // note" are
				// skipped too.
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("//"))
				{
					if (strList == null)
					{
						strList = new ArrayList<String>();
					}
					strList.add(line);
				}
				line = reader.readLine();
			}
		}
		catch (IOException e)
		{
			// A read error is only printed, and the lines collected so far are still returned.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e)
			{ // ignore
			}
		}
		
		if (strList != null && strList.size() > 0)
		{
			String[] strArr = new String[strList.size()];
			return strList.toArray(strArr);
		}
		return null;
	}
	
	/**
	 * dump数据流Runnable接口类当中的一些回调定义
	 * 
	 * 
	 */
	public interface DumpStreamCallback
	{
		/**
		 * dump输出行方法
		 * 
		 * @param line
		 */
		void dumpLine(String line);
	}
	
	/**
	 * 读取输入流并将内容输出的一个DumpStreamCallback类接口的Runnable类
	 * 
	 * 
	 */
	public static class DumpInputStreamRun implements Runnable
	{
		
		// 传递要读的is
		private String					isName;
		private InputStream				is;
		private String					encode;
		// 输出行的Callback
		private DumpStreamCallback	dumpCallback;
		
		/**
		 * 构造函数需要的参数
		 * 
		 * @param dumpCallback
		 *            输出行的DumpStreamCallback类回调接口
		 * @param is
		 *            要输出的inputStream
		 */
		public DumpInputStreamRun(DumpStreamCallback dumpCallback, InputStream is)
		{
			// This constructor leaves isName and encode null, so lines are passed on without a
			// prefix and decoded with the default charset.
			this.dumpCallback = dumpCallback;
			this.is = is;
		}
		
		/**
		 * 构造函数需要的参数
		 * 
		 * @param dumpCallback
		 *            输出行的DumpStreamCallback类回调接口
		 * @param is
		 *            要输出的inputStream
		 * @param charEncode
		 *            要输出的inputStream的编码格式
		 */
		public DumpInputStreamRun(DumpStreamCallback dumpCallback, String isName, InputStream is, String charEncode)
		{
			this.dumpCallback = dumpCallback;
			this.is = is;
			this.isName = isName;
			encode = charEncode;
		}
		
		/**
		 * 回调方式输出每行字符串
		 */
		public void run()
		{
			BufferedReader br;
			if (encode == null || "".equals(encode))
				br = new BufferedReader(new InputStreamReader(is));
			else
				try
				{
					br = new BufferedReader(new InputStreamReader(is, encode));
				}
				catch (UnsupportedEncodingException e1)
				{
					// An unknown encoding is reported as a single callback line, and run returns
					// without reading.
					dumpCallback.dumpLine("unsupportedEncode:" + encode);
					return;
				}
			try
			{
				String line;
				while ((line = br.readLine()) != null)
				{
					// With isName "err", the line "x" is delivered as "err:x".
					if (isName != null && !"".equals(isName)) line = isName + ":" + line;
					dumpCallback.dumpLine(line);
					// Thread.interrupted also clears the interrupt flag. It is checked only after
					// a line is delivered, so it does not end a readLine already in progress.
					if (Thread.interrupted())
					{
						dumpCallback.dumpLine("dumpInputStreamThread interrupt!");
						break;
					}
				}
			}
			catch (IOException e)
			{
				// The stream is never closed here; end of stream ends the loop without any
				// message.
				dumpCallback.dumpLine("read line exception:" + e.getMessage());
			}
		}
	}

	/**
	 * 根据资源名称，从classPath和文件系统中装载资源
	 *
	 * @param resourceName
	 * @return null表示没有找到资源
	 */
	public static URL getResource(String resourceName)
	{
		URL url = null;
		// The file system is checked first, so a file at this path wins over a classpath resource
		// with the same name.
		File f = new File(resourceName);
		if (f.isFile() && f.exists())
		{
			try
			{
				url = f.toURL();
			}
			catch (MalformedURLException e) { /// ignore  ///
			}
		}
		if (url == null)
		{
			// Falls back to the context class loader, which returns null when it finds nothing,
			// and that null is passed on.
			url = Thread.currentThread().getContextClassLoader().getResource(resourceName);
		}
		return url;
	}

	/**
	 * 从资源名称，得到它的文本内容
	 *
	 * @param resourceName
	 * @return null表示没有找到资源
	 */
	public static String getTextFromResource(String resourceName, String charset, AbstractLogger logger)
	{
		URL url = getResource(resourceName);
		if (url != null)
		{
			// Both the found and not-found cases are logged at warn level through
			// AbstractLogger.warnMsg with the given logger.
			AbstractLogger.warnMsg(logger, new StringBuilder("getTextFromResource found resource[").append(resourceName).append("] from [").append(url).append("]").toString());
			InputStream is;
			try
			{
				is = url.openStream();
			}
			catch (IOException e1)
			{
				throw new RuntimeException(e1);
			}
			try
			{
				// The stream opened above is closed in finally even if decoding throws; errors
				// from close are ignored.
				return inputStreamToString(is, charset);
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}
		else
		{
			AbstractLogger.warnMsg(logger, new StringBuilder("getTextFromResource not found resource[").append(resourceName).append("]").toString());
			return null;
		}
	}

}
