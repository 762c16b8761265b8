/*
 * Holds one parameterised statement with optional page info and a database id, rebuilt from a
 * binary stream through StreamUtil and printable via toString. loadFromStream reads a record
 * count, then that many records through readFromStream, then an end sign. The serialization hooks
 * are empty and writeToStream throws, so readFromStream is the only code shown that fills the
 * fields.
 */
package com.syvalor.dboperate;

import com.syvalor.util.stream.StreamUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Types;

@SuppressWarnings("all")
public class SQLParamRecPage implements Externalizable {

  /**
   * Estimates the printed length to size the StringWriter buffer, allowing 40 chars for the page
   * info.
   */
  public int guessToStringSize() {
    int initSize = 0;
    if (ppst != null)
      initSize += ppst.guessToStringSize();
    if (rpi != null)
      initSize += 40;
    return initSize;
  }

  public String toString() {
    StringWriter sbf = new StringWriter(guessToStringSize());
    try {
      toString(sbf);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sbf.toString();
  }

  public void toString(Writer sbf) throws IOException {
    if (ppst != null)
      ppst.toString(sbf);
    if (rpi != null) {
      sbf.append("\nrpi:");
      rpi.toString(sbf);
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
  }

  public static SQLParamRecPage[] loadFromStream(InputStream input, String charset) {
    int count = StreamUtil.readInteger(input);
    SQLParamRecPage[] result = new SQLParamRecPage[count];
    for (int index = 0; index < count; index++) {
      result[index] = new SQLParamRecPage();
      result[index].readFromStream(input, charset);
    }
    StreamUtil.checkEndSign(input);
    return result;
  }

  /**
   * Reads in a fixed order: the SQL text, the parameter count, then each parameter as a type code
   * plus a value, raw bytes for BLOB and a string otherwise. A flag byte follows, in which bit 1
   * adds page info, bit 4 batch rows and bit 2 the database id. Those sections follow in that
   * order, so the writer must use the same layout.
   */
  public void readFromStream(InputStream input, String charset) {
    String sql = StreamUtil.readString(input, charset, false);
    int lenTmp = StreamUtil.readInteger(input);
    
    if(lenTmp>0){
      this.ppst = new PreParamStatement(sql,lenTmp);
      int cnt=1;
      while(cnt<=lenTmp){
        int type = StreamUtil.readInteger(input);
        Object obj;
        if(type != Types.BLOB)
          obj = StreamUtil.readString(input, charset, true);
        else
          obj = StreamUtil.readBytes(input);
        ppst.setTypeAndData(cnt++, type, obj);
      }
    }else{
      this.ppst = new PreParamStatement(sql);
    }
    
    int sign = StreamUtil.readByte(input);
    if ((sign & 1) == 1) {
      // Java evaluates arguments left to right, so the first integer read becomes the first
      // constructor argument; an empty count SQL is left unset.
      this.rpi = new RecPageInfor(StreamUtil.readInteger(input), StreamUtil.readInteger(input));
      this.rpi.setPaginationStyle(StreamUtil.readInteger(input));
      String strTmp = StreamUtil.readString(input, charset, true);
      if(strTmp!=null&&!strTmp.equals(""))
        this.rpi.setCntSql(strTmp);
    }
    // Each batch row reuses the first row's type codes and carries only values, one per parameter.
    if ((sign & 4) == 4) { // batch params
      int rest = StreamUtil.readInteger(input);
      int typeSize = this.ppst.getTypeSize();
      for (int ll = 0; ll < rest; ll++) {
        ppst.insertNext();
        for (int ii = 0; ii < typeSize; ii++) {
          int type = ppst.getType(ii);
          Object obj;
          if (type != Types.BLOB)
            obj = StreamUtil.readString(input, charset, true);
          else
            obj = StreamUtil.readBytes(input);
          ppst.setData(ii + 1, obj);
        }
      }
    }
    
    if ((sign & 2) == 2)
      this.dbId = StreamUtil.readString(input, charset, true);
  }

  public void writeToStream(OutputStream os, String charset) throws IOException{
    throw new UnsupportedOperationException();
  }

  public String getDbId() {
    return dbId;
  }

  public PreParamStatement getPpst() {
    return ppst;
  }

  public RecPageInfor getRpi() {
    return rpi;
  }

  private String dbId;
  private PreParamStatement ppst;
  private RecPageInfor rpi;
}
