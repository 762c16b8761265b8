/*
 * Clob backed by a String, copied from another Clob or given directly, and externalized as that
 * single String object. Positions follow the JDBC 1-based convention and are shifted to String
 * indexes; every writer and the ASCII stream throw UnsupportedOperationException. A null content,
 * possible through the String constructor or readExternal, makes the read methods return null, 0
 * or -1 instead of failing.
 */
package com.syvalor.dboperate.jdbc.ser;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

public class DBClob implements java.io.Externalizable, Clob {
  private static final long serialVersionUID = 1L;
  protected String content = "";

  public DBClob() {
    super();
  }

  public DBClob(String content) {
    super();
    this.content = content;
  }

  public DBClob(Clob clob) {
    super();
    if (clob != null) {
      try {
        // Reads the whole source text; a null source leaves content as the empty string.
        this.content = clob.getSubString(1L, (int) clob.length());
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public long length() throws SQLException {
    return content != null ? content.length() : 0;
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException {
    // The check keeps the end index inside int range before the casts below.
    if ((pos + length) > Integer.MAX_VALUE) {
      throw new RuntimeException("pos+length must be <=" + Integer.MAX_VALUE);
    }
    int startIndex = (int) pos - 1;
    if (content != null) {
      // On "abcdef", pos 2 and length 3 give substring(1, 4), which is "bcd"; a range past the end
      // throws StringIndexOutOfBoundsException.
      return content.substring(startIndex, startIndex + length);
    } else {
      return null;
    }
  }

  @Override
  public Reader getCharacterStream() throws SQLException {
    if (content != null) {
      return new StringReader(this.content);
    } else {
      return null;
    }
  }

  @Override
  public java.io.InputStream getAsciiStream() throws java.sql.SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long position(String searchstr, long start) throws SQLException {
    if (content != null) {
      // The start is turned into an index and the hit back into a position: in "abcabc", searching
      // "c" from 4 starts at index 3, finds index 5 and returns 6.
      int index = (int) start - 1;
      int found = content.indexOf(searchstr, index);
      return found < 0 ? -1 : found + 1;
    } else {
      return -1;
    }
  }

  @Override
  public long position(Clob searchstr, long start) throws SQLException {
    try {
      // The pattern Clob is read whole and matched as a String.
      String str = searchstr.getSubString(1L, (int) searchstr.length());
      return position(str, start);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int setString(long pos, String str) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int setString(long pos, String str, int offset, int len)
      throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public java.io.OutputStream setAsciiStream(long pos)
      throws java.sql.SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public java.io.Writer setCharacterStream(long pos) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void truncate(long len) throws SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void free() throws java.sql.SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public java.io.Reader getCharacterStream(long pos, long length)
      throws java.sql.SQLException {
    throw new UnsupportedOperationException();
  }

  public String getString() {
    return this.content;
  }
  
  @Override
  public String toString() {
    return this.content;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(content);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    content = (String) in.readObject();
  }

}
