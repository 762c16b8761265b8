/*
 * A read-only java.sql.Blob whose content lives either in a ByteArrayInputStream or, for large
 * source Blobs, in a temporary file. length() and getBytes rewind the byte-array stream with
 * reset, so repeated calls read from the start. getBinaryStream opens the temp file on demand and
 * reopens it on each call. Custom serialization writes the content bytes only in the byte-array
 * case. Every modifying method throws UnsupportedOperationException.
 */
package com.syvalor.dboperate.dbtable;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

public class DBBlob implements Blob, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Streams are not serializable, so this field is transient; writeObject and readObject carry
	 * the byte content instead.
	 */
	private transient InputStream input;

	/**
	 * Set only by the Blob constructor when the source is over the limit. In that case input stays
	 * null until getBinaryStream opens the file.
	 */
	private File tempFile;

	/**
	 * Shared by all instances; it decides between memory and file only in the Blob constructor.
	 */
	private static int maxMemCacheSize = 4 * 1024 * 1024;

	/**
	 * 直接转换成字节数据
	 * 
	 * @param bs
	 *            byte[]
	 */
	public DBBlob(byte[] bs) {
		if (bs == null) {
			bs = new byte[0];
		}
		input = new ByteArrayInputStream(bs);
	}

	/**
	 * 直接转换
	 * 
	 * @param is
	 *            InputStream
	 */
	public DBBlob(InputStream is) {
		input = is;
	}

	/**
	 * 从另一个字段转成
	 * 
	 * @param blob
	 *            Blob
	 */
	public DBBlob(Blob blob) {
		try {
			long len = blob.length();
			// Example: a 1000-byte Blob is read with getBytes(1, 1000), because JDBC positions
			// start at 1. A 5000000-byte Blob exceeds 4194304 and is copied to a temp file
			// instead.
			if (len <= maxMemCacheSize) {
				input = new ByteArrayInputStream(blob.getBytes(1L, (int) len));
			} else {
				tempFile = CommonUtil.getANewTemporaryFile();
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					InputStream is = blob.getBinaryStream();
					StreamUtil.inputStreamMoveOutputStream(is, fos);
				}finally{
					fos.close();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		byte[] bs = null;
		// For any other stream, including the file case, null is written. After deserialization
		// input then stays null.
		if (input instanceof ByteArrayInputStream) {
			try {
				bs = getBytes(1L, (int) length());
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
		out.writeObject(bs);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		byte[] bs = (byte[]) in.readObject();
		if (bs != null) {
			input = new ByteArrayInputStream(bs);
		}
	}

	protected void finalize() {
		if ((tempFile != null)) {
			try {
				if (input != null)
					input.close();
			} catch (java.io.IOException ex) {

			} finally {
				tempFile.delete();
			}
		}
	}

	/**
	 * 实现抽象方法
	 * 
	 * @return long
	 * @throws SQLException
	 */
	public long length() throws SQLException {
		try {
			if (tempFile != null) {
				return tempFile.length();
			} else {
				// reset returns a ByteArrayInputStream to its mark, which is the start unless mark
				// was called. available() then gives the full length. For other streams the result
				// is only what available() reports.
				if (input instanceof ByteArrayInputStream) {
					((ByteArrayInputStream) input).reset();
				}
				return input.available();
			}
		} catch (java.io.IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 实现抽象方法:字节数组
	 * 
	 * @param pos
	 *            long
	 * @param length
	 *            int
	 * @return byte[]
	 * @throws SQLException
	 */
	public byte[] getBytes(long pos, int length) throws SQLException {
		long blobLen = this.length();
		// pos is 1-based. Example: blobLen 10, pos 4, length 100 gives min(10 - 4 + 1, 100) = 7
		// bytes after skipping 3. A pos past the end, or a length of 0, returns an empty array.
		if (pos > blobLen || length == 0) {
			return new byte[0];
		}
		length = (int) Math.min(blobLen - pos + 1, length);
		byte[] bytes = new byte[length];

		// A null input here means the data sits in the temp file and getBinaryStream has not
		// opened it yet.
		if (input == null) {
			throw new RuntimeException(
					"unsupported this operation,because of cache in disk!");
		} else {
			if (input instanceof ByteArrayInputStream) {
				ByteArrayInputStream bais = (ByteArrayInputStream) input;
				bais.reset();
				bais.skip((int) pos - 1);
				try {
					bais.read(bytes);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				throw new RuntimeException(
						"unsupported this operation,because of input is:"
								+ input.getClass().getName());
			}
		}
		return bytes;
	}

	/**
	 * 实现抽象方法
	 * 
	 * @return InputStream
	 * @throws SQLException
	 */
	public InputStream getBinaryStream() throws SQLException {
		try {
			if (input == null) {
				if (tempFile != null) {
					input = new FileInputStream(tempFile);
				}
			} else {
				// Each call on a file-backed blob closes the previously returned stream and opens
				// a fresh one at the file start.
				if (tempFile != null) {// 原来已经读过,但已经存磁盘了
					input.close();
					input = null;
					input = new FileInputStream(tempFile);
				}
			}
			if (input != null) {
				// A byte-array stream is rewound, so every call returns the same shared stream
				// positioned at the start.
				if (input instanceof ByteArrayInputStream) {
					(input).reset();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return input;
	}

	/**
	 * 但不支持
	 * 
	 * @param pattern
	 *            byte[]
	 * @param start
	 *            long
	 * @return long
	 * @throws SQLException
	 */
	public long position(byte[] pattern, long start) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @param pattern
	 *            Blob
	 * @param start
	 *            long
	 * @return long
	 * @throws SQLException
	 */
	public long position(Blob pattern, long start) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @param pos
	 *            long
	 * @param bytes
	 *            byte[]
	 * @return int
	 * @throws SQLException
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @param pos
	 *            long
	 * @param bytes
	 *            byte[]
	 * @param offset
	 *            int
	 * @param len
	 *            int
	 * @return int
	 * @throws SQLException
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int len)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @param pos
	 *            long
	 * @return OutputStream
	 * @throws SQLException
	 */
	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @param len
	 *            long
	 * @throws SQLException
	 */
	public void truncate(long len) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * JDBC 4.0 only
	 *
	 * @throws SQLException
	 */
	public void free() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * JDBC 4.0 only
	 *
	 * @throws SQLException
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		// Returns null for every range.
		return null;
	}
}
