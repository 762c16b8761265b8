/*
 * Holds one Number together with the java.sql.Types code that matches its boxed class, standing in
 * for primitive numeric values. The constructors and setValue always set both fields together.
 * Each typed getter returns the stored object directly when the code matches, and otherwise
 * converts through Number's narrowing methods. assignTo passes this object and its code to a
 * PreParam.
 */
package com.syvalor.dboperate.jdbc;

import com.syvalor.dboperate.PreParam;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;

/**
 *   an instance represent a value which type is "byte","short","int","long",
 *   "float","double" or BigDecimal.
 *   用于代替java中的基本数值类型.
 *   例如:向PreparedStatement设置基本类型参数.
 */

public final class NumWrapObj implements Serializable{
  private static final long serialVersionUID=1l;

  /**
   * num and type always change as a pair; that pairing is what keeps the casts in the typed
   * getters safe.
   */
  Number num;
  int type;
  public byte getByte(){
    return num.byteValue();
  }
  public short getShort(){
    return num.shortValue();
  }

  public int getInt(){
    return num.intValue();
  }

  public long getLong(){
    return num.longValue();
  }

  public float getFloat(){
    return num.floatValue();
  }

  public double getDouble(){
    return num.doubleValue();
  }
  /**
   * The cast holds because TINYINT is only ever set alongside a Byte. Any other value narrows, so
   * Integer 300 gives 44.
   */
  public Byte getByteObj(){
    if (type==Types.TINYINT){
      return (Byte)num;
    }
    return new Byte(getByte());
  }
  public Short getShortObj(){
    if (type==Types.SMALLINT){
      return (Short)num;
    }
    return new Short(getShort());
  }
  public Integer getIntObj(){
    if (type==Types.INTEGER){
      return (Integer)num;
    }
    return new Integer(getInt());
  }
  public Long getLongObj(){
    if (type==Types.BIGINT){
      return (Long)num;
    }
    return new Long(getLong());
  }
  public Float getFloatObj(){
    if (type==Types.FLOAT){
      return (Float)num;
    }
    return new Float(getFloat());
  }
  public Double getDoubleObj(){
    if (type==Types.DOUBLE){
      return (Double)num;
    }
    return new Double(getDouble());
  }
  public BigDecimal getBigDecimal(){
    if (type==Types.DECIMAL){
      return (BigDecimal)num;
    }
    // Converts through toString, so Double 0.1 gives exactly 0.1.
    return new BigDecimal(num.toString());
  }

  public NumWrapObj(byte b){
    num=new Byte(b);
    type=Types.TINYINT;
  }

  public NumWrapObj(short s){
    num=new Short(s);
    type=Types.SMALLINT;
  }

  public NumWrapObj(int i){
    num=new Integer(i);
    type=Types.INTEGER;
  }

  public NumWrapObj(long l){
    num=new Long(l);
    type=Types.BIGINT;
  }

  public NumWrapObj(float f){
    num=new Float(f);
    type=Types.FLOAT;
  }

  public NumWrapObj(double d){
    num=new Double(d);
    type=Types.DOUBLE;
  }

  public NumWrapObj(Number no){
    setValue(no);
  }
  /**
   * Number subclasses outside this list, such as BigInteger, are rejected. num is assigned only
   * after the type check succeeds, so a failed call leaves the previous state in place.
   */
  public void setValue(Number no){
    if (no==null){
      throw new IllegalArgumentException("argument is null");
    }
    if (no instanceof Integer){
      type=Types.INTEGER;
    }else if (no instanceof Long){
      type=Types.BIGINT;
    }else if (no instanceof Short){
      type=Types.SMALLINT;
    }else if (no instanceof Double){
      type=Types.DOUBLE;
    }else if (no instanceof Float){
      type=Types.FLOAT;
    }else if (no instanceof Byte){
      type=Types.TINYINT;
    }else if (no instanceof BigDecimal){
      type=Types.DECIMAL;
    }else{
      throw new IllegalArgumentException("not support type:"+no.getClass().getName());
    }
    num=no;
  }

  public int getType(){
    return type;
  }

  /**
   * Passes this wrapper, not the unwrapped number, as the parameter value, together with the
   * matching type code.
   */
  void assignTo(PreParam pp){
    pp.setObj(this);
    pp.setType(type);
  }

  @Override
public String toString(){
    return num.toString();
  }

}
