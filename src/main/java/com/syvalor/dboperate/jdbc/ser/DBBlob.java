/*
 * Serializable Blob whose content lives either in an in-memory stream or, when larger than
 * maxMemCacheSize (4 MiB), in a temporary file. A caller's stream can stay uncached until length()
 * copies it through cacheInputStream; from then on inMemoryStream is a ByteArrayInputStream reset
 * before each use, or null with inFileStreamFileName set. Custom writeObject/readObject carry only
 * the raw bytes, so charset and viewHex are not serialized. toString renders the content as
 * decoded text, hex, or a fixed placeholder.
 */
package com.syvalor.dboperate.jdbc.ser;

import com.syvalor.util.CommonUtil;
import com.syvalor.util.stream.ByteArrayOrFileOutputStream;
import com.syvalor.util.stream.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class DBBlob implements Blob, java.io.Serializable {

  /**
   * Either a ByteArrayInputStream reused from its start on each access, or a caller's stream not
   * yet cached; null when the content sits in the temp file.
   */
  private transient InputStream inMemoryStream = null;

  private transient File inFileStreamFileName = null;

  /**
   * 4194304 bytes, shared by all instances.
   */
  private static int maxMemCacheSize = 1024 * 1024 * 4;

  public DBBlob(byte[] bytes) {
    super();
    if (bytes == null) {
      bytes = new byte[0];
    }
    this.inMemoryStream = new ByteArrayInputStream(bytes);
  }

  /**
   * With copyInput false the caller's stream is kept as is and handed out directly by
   * getBinaryStream; with true it is consumed at once into memory or a temp file.
   */
  public DBBlob(InputStream is, boolean copyInput) {
    this.inMemoryStream = is;
    if (copyInput) {
      cacheInputStream();
    }
  }

  public DBBlob(Blob blob) {
    try {
      long len = blob.length();
      // Blobs up to the threshold are read whole with getBytes, whose positions start at 1; larger
      // ones are streamed into a new temporary file.
      if (len <= maxMemCacheSize) {
        inMemoryStream = new ByteArrayInputStream(blob.getBytes(1, (int) len));
      } else {
        this.inFileStreamFileName = CommonUtil.getANewTemporaryFile();
        FileOutputStream fos = new FileOutputStream(this.inFileStreamFileName);
        try {
          InputStream is = blob.getBinaryStream();
          try {
            StreamUtil.inputStreamMoveOutputStream(is, fos);
          } finally {
            is.close();
          }
        } finally {
          fos.close();
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void finalize() {
    if (this.inMemoryStream != null) {
      try {
        this.inMemoryStream.close();
      } catch (Exception e) {
      }
    }
    if (this.inFileStreamFileName != null) {
      try {
        this.inFileStreamFileName.delete();
      } catch (Exception e) {
      }
    }
  }

  @Override
  public long length() throws SQLException {
    try {
      if (this.inFileStreamFileName != null) {
        return this.inFileStreamFileName.length();
      } else {
        if (this.inMemoryStream instanceof ByteArrayInputStream) {
          // reset rewinds to the start, so available() below is the full array size however much
          // an earlier reader consumed.
          this.inMemoryStream.reset();
        } else {
          // An uncached stream is consumed here; afterwards either the temp file or a byte array
          // holds the content.
          cacheInputStream();
          if (this.inFileStreamFileName != null) {
            return this.inFileStreamFileName.length();
          }
        }
        return this.inMemoryStream.available();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies the stream into memory, or into a temporary file when it outgrows maxMemCacheSize.
   */
  private void cacheInputStream() {
    ByteArrayOrFileOutputStream os = new ByteArrayOrFileOutputStream();
    os.maxMemCacheSize = maxMemCacheSize;
    try {
      StreamUtil.inputStreamMoveOutputStream(this.inMemoryStream, os);
      if (os.isFileMode()) {
        // In file mode the stream is dropped so the other accessors read the file instead.
        this.inMemoryStream = null;
        this.inFileStreamFileName = os.breakTempFile();
      } else {
        this.inMemoryStream = new ByteArrayInputStream(os.toByteArray());
      }
    } finally {
      try {
        os.close();
      } catch (IOException e) {
      }
    }
  }

  @SuppressWarnings("resource")
  @Override
  public byte[] getBytes(long pos, int length) throws SQLException {
    long blobLen = length();
    if ((pos > blobLen) || (length == 0)) {
      return new byte[0];
    }
    // Positions start at 1 and the count is clipped to the bytes left: a 10-byte blob with pos 8
    // and length 5 yields 3 bytes, positions 8 to 10; pos past the end or length 0 give an empty
    // array.
    length = (int) Math.min(blobLen - pos + 1, length);
    byte[] abyte1 = new byte[length];
    if (this.inMemoryStream != null
        && !(this.inMemoryStream instanceof ByteArrayInputStream)) {
      throw new RuntimeException(
          "unsupported this operation,because of uncached stream!");
    } else {
      if (this.inMemoryStream instanceof ByteArrayInputStream) {
        ByteArrayInputStream bais = (ByteArrayInputStream) this.inMemoryStream;
        bais.reset();
        bais.skip((int) pos - 1);
        try {
          bais.read(abyte1);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      } else {
        if (this.inFileStreamFileName == null) {
          throw new RuntimeException("DBBlob not have content!");
        }
        try {
          FileInputStream fis = new FileInputStream(this.inFileStreamFileName);
          try {
            // To skip pos-1 bytes, file data is read into the result array in chunks of at most
            // its length and discarded; the next loop then overwrites it with the wanted bytes.
            for (int skipCnt = (int) pos - 1; skipCnt > 0;) {
              int readCnt = skipCnt > length ? length : skipCnt;
              int k = fis.read(abyte1, 0, readCnt);
              if (k < 0) {
                throw new RuntimeException(
                    "inputstream skip content,but eof error!");
              }
              skipCnt -= k;
            }
            int idx = 0;
            // read can return fewer bytes than asked, so the loop runs until the array is full.
            for (int needLen = length; needLen > 0;) {
              int k = fis.read(abyte1, idx, needLen);
              if (k < 0) {
                throw new RuntimeException(
                    "inputstream fetch content,but eof error!");
              } else {
                idx += k;
                needLen -= k;
              }
            }
          } finally {
            fis.close();
          }
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return abyte1;
  }

  @Override
  public InputStream getBinaryStream() throws SQLException {
    if (this.inMemoryStream == null) {
      if (this.inFileStreamFileName != null) {
        try {
          return new FileInputStream(this.inFileStreamFileName);
        } catch (FileNotFoundException e) {
          throw new RuntimeException(e);
        }
      } else {
        throw new RuntimeException("DBBlob not have content!");
      }
    } else {
      // The same stream object is returned after reset, so a later call rewinds it under any
      // reader still using it.
      if (this.inMemoryStream instanceof ByteArrayInputStream) {
        ByteArrayInputStream bais = (ByteArrayInputStream) this.inMemoryStream;
        bais.reset();
        return bais;
      } else {
        return this.inMemoryStream;
      }
    }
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
  public void free() throws java.sql.SQLException {
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStream getBinaryStream(long pos, long length)
      throws java.sql.SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * Writes only the content bytes, from whichever store currently holds them.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    InputStream is = null;
    try {
      is = getBinaryStream();
      StreamUtil.inputStreamMoveOutputStream(is, out);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // Rebuilds the store from the incoming bytes, spilling to a temp file past the threshold just
    // as cacheInputStream does.
    ByteArrayOrFileOutputStream os = new ByteArrayOrFileOutputStream();
    os.maxMemCacheSize = maxMemCacheSize;
    try {
      StreamUtil.inputStreamMoveOutputStream(in, os);
      if (os.isFileMode()) {
        this.inFileStreamFileName = os.breakTempFile();
      } else {
        this.inMemoryStream = new ByteArrayInputStream(os.toByteArray());
      }
    } finally {
      os.close();
    }
  }

  private String charset = null;

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  @Override
  public String toString() {
    // A non-empty charset decodes the full content as text; without one, viewHex gives every byte
    // in hex, and otherwise the fixed placeholder is returned.
    if ((this.charset != null) && (this.charset.length() > 0)) {
      InputStream is = null;
      try {
        is = getBinaryStream();
        return StreamUtil.inputStreamToString(is, charset);
      } catch (Exception e) {
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            throw new RuntimeException("Blob inputstream close error:"
                + e.toString());
          }
        }
      }
    } else if (viewHex) {
      byte[] bytes;
      try {
        bytes = this.getBytes(1, (int) this.length());
        return CommonUtil.encodeHex(bytes);
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    } else {
      return "<BLOB>";
    }
  }

  private boolean viewHex = false;

  public boolean isViewHex() {
    return viewHex;
  }

  public void setViewHex(boolean viewHex) {
    this.viewHex = viewHex;
  }

}
