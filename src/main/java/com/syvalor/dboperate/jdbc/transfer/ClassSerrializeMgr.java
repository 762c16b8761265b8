/*
 * Turns typed values into a compact stream format and back, keyed by small integer type ids. The
 * id constants are positions in one class table, so getClsIdByClass and getClassById convert
 * between a Class and its id. writeToStream first writes a marker byte (0 null, 1 present, 2 long
 * string) and then a type-specific body. readFromStream must be called with the same id, in the
 * same order, to consume exactly those bytes. Types with no dedicated branch fall back to Java
 * object serialization.
 */
package com.syvalor.dboperate.jdbc.transfer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * 类序列化管理
 */
public class ClassSerrializeMgr {
    //定义序列化时的类型编号
    public final static int CLSID_INT=0;
    /**
     * Each id equals the index of its class in clsTypeArr, and ids are written into streams, so
     * the numbering and the table order must stay in step and can only change together with every
     * reader of data already written.
     */
    public final static int CLSID_LONG=1;
    public final static int CLSID_SHORT=2;
    public final static int CLSID_BYTE=3;
    public final static int CLSID_CHAR=4;
    public final static int CLSID_BOOLEAN=5;
    public final static int CLSID_FLOAT=6;
    public final static int CLSID_DOUBLE=7;
    public final static int CLSID_OBJ_INT=8;
    public final static int CLSID_OBJ_LONG=9;
    public final static int CLSID_OBJ_SHORT=10;
    public final static int CLSID_OBJ_BYTE=11;
    public final static int CLSID_OBJ_CHAR=12;
    public final static int CLSID_OBJ_BOOLEAN=13;
    public final static int CLSID_OBJ_FLOAT=14;
    public final static int CLSID_OBJ_DOUBLE=15;
    public final static int CLSID_STRING=16;
    public final static int CLSID_BIGDECIMAL=17;
    public final static int CLSID_SQL_TIMESTAMP=18;
    public final static int CLSID_SQL_DATE=19;
    public final static int CLSID_SQL_TIME=20;
    public final static int CLSID_CALENDAR=21;
    public final static int CLSID_URL=22;
    public final static int CLSID_MAP=23;
    public final static int CLSID_SAVEPOINT=24;
    public final static int CLSID_BLOB=25;
    public final static int CLSID_CLOB=26;
    public final static int CLSID_OBJECT=27;
    /**
     * CLSID_ARRAY_START shares the value 28 with CLSID_ARRAY_BYTE; the array ids begin there.
     */
    public final static int CLSID_ARRAY_START=28;
    public final static int CLSID_ARRAY_BYTE=28;
    public final static int CLSID_ARRAY_INT=29;
    public final static int CLSID_ARRAY_STRING=30;
    
    //定义序列化时类型编号与类的映射
    private static Class<?>[] clsTypeArr={
        int.class,
        long.class,
        short.class,
        byte.class,
        char.class,
        boolean.class,
        float.class,
        double.class,
        Integer.class,
        Long.class,
        Short.class,
        Byte.class,
        Character.class,
        Boolean.class,
        Float.class,
        Double.class,
        String.class,
        BigDecimal.class,
        Timestamp.class,
        java.sql.Date.class,
        java.sql.Time.class,
        Calendar.class,
        URL.class,
        Map.class,
        Savepoint.class,
        Blob.class,
        Clob.class,
        Object.class,
        byte[].class,
        int[].class,
        String[].class
    };
    /**
     * 根据类型编号Id获取类型
     */
    public static Class<?> getClassById(int clsId){
        // A direct table lookup, so an id outside 0..30 raises ArrayIndexOutOfBoundsException.
        // Primitive and boxed ids give different classes, e.g. 0 gives int.class and 8 gives
        // Integer.class.
        return clsTypeArr[clsId];
    }
    /**
     * 根据类型获取类型编号Id
     */
    public static int getClsIdByClass(Class<?> cls){
        // Linear scan with exact equals, so subclasses and interface implementations do not match.
        // A declared type must be one of the listed classes: Timestamp gives 18, but any class not
        // in the table throws.
        for(int i=0;i<clsTypeArr.length;i++){
            if(clsTypeArr[i].equals(cls)){
                return i;
            }
        }
        throw new IllegalArgumentException("unsupported class:"+cls.toString());
    }
    
    /**
     * write 参数到输出流
     */
    public static void writeToStream(Object obj,int clsId,ObjectOutput out) throws IOException{
        boolean longStr=false; // a string past writeUTF's 65535 bytes: marker 2, length and UTF-8 bytes
        if(obj==null){ //null指针强校验
            out.writeByte(0);
            return;
        }else{
            // Only strings can take the long form, and the size check uses writeUTF's own byte
            // count so the choice matches what writeUTF would accept.
            longStr=clsId==CLSID_STRING&&utfLength((String)obj)>65535;
            out.writeByte(longStr?2:1);
        }
        switch(clsId){
        // Primitive and boxed ids share a branch because the value arrives as an Object, so a
        // primitive argument is already boxed here.
        case CLSID_INT:
        case CLSID_OBJ_INT:
            out.writeInt(((Integer)obj).intValue());
            break;
        case CLSID_LONG:
        case CLSID_OBJ_LONG:
            out.writeLong(((Long)obj).longValue());
            break;
        case CLSID_SHORT:
        case CLSID_OBJ_SHORT:
            out.writeShort(((Short)obj).shortValue());
            break;
        case CLSID_BYTE:
        case CLSID_OBJ_BYTE:
            out.writeByte(((Byte)obj).byteValue());
            break;
        case CLSID_CHAR:
        case CLSID_OBJ_CHAR:
            out.writeChar(((Character)obj).charValue());
            break;
        case CLSID_BOOLEAN:
        case CLSID_OBJ_BOOLEAN:
            out.writeBoolean(((Boolean)obj).booleanValue());
            break;
        case CLSID_FLOAT:
        case CLSID_OBJ_FLOAT:
            out.writeFloat(((Float)obj).floatValue());
            break;
        case CLSID_DOUBLE:
        case CLSID_OBJ_DOUBLE:
            out.writeDouble(((Double)obj).doubleValue());
            break;
        case CLSID_STRING:
            if(longStr){
                byte[] strBytes=((String)obj).getBytes(StandardCharsets.UTF_8);
                out.writeInt(strBytes.length);
                out.write(strBytes);
            }else{
                out.writeUTF((String)obj);
            }
            break;
        case CLSID_BIGDECIMAL:
            // The plain string has no exponent and is parsed back on reading; for 1E+3 the text is
            // 1000, so the value read back has scale 0 instead of -3.
            out.writeUTF(((BigDecimal)obj).toPlainString());
            break;
        case CLSID_SQL_TIMESTAMP:
            // Date and time types keep only the getTime milliseconds, so Timestamp nanoseconds
            // below one millisecond are not carried.
            out.writeLong(((java.sql.Timestamp)obj).getTime());
            break;
        case CLSID_SQL_DATE:
            out.writeLong(((java.sql.Date)obj).getTime());
            break;
        case CLSID_SQL_TIME:
            out.writeLong(((java.sql.Time)obj).getTime());
            break;
        case CLSID_ARRAY_BYTE:{
            byte[] byteArr=(byte[])obj;
            // Arrays write an int length first so the reader can allocate exactly that many
            // elements before reading them.
            out.writeInt(byteArr.length);
            out.write(byteArr);
        }break;
        case CLSID_ARRAY_INT:{
            int[] intArr=(int[])obj;
            out.writeInt(intArr.length);
            for(int i:intArr){
                out.writeInt(i);
            }
        }break;
        case CLSID_ARRAY_STRING:{
            String[] strArr=(String[])obj;
            out.writeInt(strArr.length);
            for(String str:strArr){
                // Each element carries its own 0/1 null marker, and present elements use writeUTF
                // only, so each is limited to 65535 encoded bytes.
                out.writeByte(str==null?0:1);
                if(str!=null){
                    out.writeUTF(str);
                }
            }
        }break;
        default:
            // Calendar, URL, Map, Savepoint, Blob, Clob and Object ids land here and go through
            // writeObject, so the value must be serializable by the given stream.
            out.writeObject(obj);
            break;
        }
    }
    
    /**
     * 从流中读取参数
     */
    public static Object readFromStream(int clsId,ObjectInput in) throws IOException, ClassNotFoundException{
        Object obj=null;
        // Any non-zero marker means a value follows; only the string branch tells 2 apart from 1.
        int nullSign=in.readByte();
        if(nullSign==0){ //null强校验
            return null;
        }
        switch(clsId){
        case CLSID_INT:
        case CLSID_OBJ_INT:
            // Reads autobox, so the int and Integer ids both yield an Integer.
            obj=in.readInt();
            break;
        case CLSID_LONG:
        case CLSID_OBJ_LONG:
            obj=in.readLong();
            break;
        case CLSID_SHORT:
        case CLSID_OBJ_SHORT:
            obj=in.readShort();
            break;
        case CLSID_BYTE:
        case CLSID_OBJ_BYTE:
            obj=in.readByte();
            break;
        case CLSID_CHAR:
        case CLSID_OBJ_CHAR:
            obj=in.readChar();
            break;
        case CLSID_BOOLEAN:
        case CLSID_OBJ_BOOLEAN:
            obj=in.readBoolean();
            break;
        case CLSID_FLOAT:
        case CLSID_OBJ_FLOAT:
            obj=in.readFloat();
            break;
        case CLSID_DOUBLE:
        case CLSID_OBJ_DOUBLE:
            obj=in.readDouble();
            break;
        case CLSID_STRING:
            if(nullSign==2){
                // Long form: an int byte count followed by standard UTF-8 bytes, read fully before
                // decoding.
                byte[] strBytes=new byte[in.readInt()];
                in.readFully(strBytes);
                obj=new String(strBytes,StandardCharsets.UTF_8);
            }else{
                obj=in.readUTF();
            }
            break;
        case CLSID_BIGDECIMAL:
            String bd=in.readUTF();
            obj=new BigDecimal(bd);
            break;
        case CLSID_SQL_TIMESTAMP:
            long ts=in.readLong();
            obj=new java.sql.Timestamp(ts);
            break;
        case CLSID_SQL_DATE:
            long date=in.readLong();
            obj=new java.sql.Date(date);
            break;
        case CLSID_SQL_TIME:
            long time=in.readLong();
            obj=new java.sql.Time(time);
            break;
        case CLSID_ARRAY_BYTE:{
            int len=in.readInt();
            byte[] byteArr=new byte[len];
            in.readFully(byteArr);
            obj=byteArr;
        }break;
        case CLSID_ARRAY_INT:{
            int len=in.readInt();
            int[] intArr=new int[len];
            for(int i=0;i<intArr.length;i++){
                intArr[i]=in.readInt();
            }
            obj=intArr;
        }break;
        case CLSID_ARRAY_STRING:{
            int len=in.readInt();
            String[] strArr=new String[len];
            for(int i=0;i<strArr.length;i++){
                nullSign=in.readByte();
                if(nullSign==0){
                    strArr[i]=null;
                }else{
                    strArr[i]=in.readUTF();
                }
            }
            obj=strArr;
        }break;
        default:
            // Counterpart of the writeObject fallback; it raises ClassNotFoundException if the
            // class is not available to the reading side.
            obj=in.readObject();
            break;
        }
        return obj;
    }
    
    /**
     * 计算字符串按writeUTF编码后的字节长度
     */
    private static int utfLength(String str){
        // Counts bytes the way writeUTF's modified UTF-8 does: chars 0x0001 to 0x007F take 1 byte,
        // chars above 0x07FF take 3, and the rest, including char 0, take 2. For example "aé€"
        // counts 1+2+3 = 6, and each half of a surrogate pair counts 3.
        int len=0;
        for(int i=0;i<str.length();i++){
            char c=str.charAt(i);
            if(c>=0x0001&&c<=0x007F){
                len++;
            }else if(c>0x07FF){
                len+=3;
            }else{
                len+=2;
            }
        }
        return len;
    }
    
}
