/*
 * Blob held entirely in one byte array, copied from a source Blob or restored by externalization
 * as an int length followed by that many bytes. Reads are 1-based views over the array; free drops
 * the array, and the search and write methods throw UnsupportedOperationException.
 */
package com.syvalor.dboperate.jdbc.ser;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class DBBlobInMemory implements Blob, Externalizable {

  private byte[] byteArr;
  private static final long serialVersionUID = 1L;

  /**
   * The public no-arg constructor is required for Externalizable restoration.
   */
  public DBBlobInMemory() {
    super();
  }

  public DBBlobInMemory(Blob blob) {
    try {
      // The length is cast to int, so the source must fit in one array.
      int len = (int) blob.length();
      this.byteArr = blob.getBytes(1, len);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public long length() throws SQLException {
    return byteArr.length;
  }

  @Override
  public byte[] getBytes(long pos, int length) throws SQLException {
    long blobLen = length();
    byte[] abyte1;
    if ((pos > blobLen) || (length == 0)) {
      abyte1 = new byte[0];
    } else {
      // Clipped to the bytes left after pos: for 6 bytes, pos 5 and length 4 copy 2 bytes from
      // index 4; pos past the end or length 0 give an empty array.
      length = (int) Math.min(blobLen - pos + 1, length);
      abyte1 = new byte[length];
      System.arraycopy(byteArr, (int) pos - 1, abyte1, 0, length);
      return abyte1;
    }

    return abyte1;
  }

  @Override
  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(byteArr);
  }

  @Override
  public long position(byte[] pattern, long start) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long position(Blob pattern, long start) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int setBytes(long pos, byte[] bytes, int offset, int len)
      throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void truncate(long len) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(byteArr.length);
    out.write(byteArr);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    int len = in.readInt();
    byteArr = new byte[len];
    in.readFully(byteArr);
  }

  @Override
  public void free() throws SQLException {
    this.byteArr = null;
  }

  @Override
  public InputStream getBinaryStream(long pos, long length)
      throws SQLException {
    // pos is 1-based, so it becomes offset pos-1 into the array, which the returned stream reads
    // directly.
    return new ByteArrayInputStream(this.byteArr, (int)pos-1, (int)length);
  }

}
