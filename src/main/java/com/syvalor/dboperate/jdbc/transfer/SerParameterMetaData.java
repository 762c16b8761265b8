/*
 * Holds a copy of a JDBC ParameterMetaData that can travel over a stream. populate reads each
 * parameter's values into its own OneParamInfo, and the interface getters answer from those
 * copies. writeExternal and readExternal write the count followed by each entry's fields in a
 * fixed order.
 */
package com.syvalor.dboperate.jdbc.transfer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * 可序列化的数据库参数信息对象
 */
public class SerParameterMetaData implements ParameterMetaData,Externalizable {
   
    private int parameterCount;
    
    private OneParamInfo[] parameterArr;
    
    /**
     * Entries are written by direct calls to writeExternal and readExternal rather than
     * writeObject, so no class descriptor goes into the stream and the write and read field order
     * must match.
     */
    private static class OneParamInfo implements Externalizable{
        int nullable;
        boolean signed;
        int precision;
        int scale;
        int parameterType;
        /**
         * Names default to empty strings because writeUTF cannot write null. populate also maps
         * null names to empty strings, so a copy returns "" where the source returned null.
         */
        String parameterTypeName="";
        String parameterClassName="";
        int parameterMode;
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(nullable);
            out.writeBoolean(signed);
            out.writeInt(precision);
            out.writeInt(scale);
            out.writeInt(parameterType);
            out.writeUTF(parameterTypeName);
            out.writeUTF(parameterClassName);
            out.writeInt(parameterMode);
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            nullable=in.readInt();
            signed=in.readBoolean();
            precision=in.readInt();
            scale=in.readInt();
            parameterType=in.readInt();
            parameterTypeName=in.readUTF();
            parameterClassName=in.readUTF();
            parameterMode=in.readInt();
        }
    }
    
    public void populate(ParameterMetaData pmd) throws SQLException {
        parameterCount=pmd.getParameterCount();
        parameterArr=new OneParamInfo[parameterCount];
        // JDBC parameter indices start at 1, so parameter i is stored at index i-1; e.g. parameter
        // 1 goes to parameterArr[0].
        for(int i=1;i<=parameterArr.length;i++){
            OneParamInfo pi=new OneParamInfo();
            parameterArr[i-1]=pi;
            pi.nullable=pmd.isNullable(i);
            pi.signed=pmd.isSigned(i);
            pi.precision=pmd.getPrecision(i);
            pi.scale=pmd.getScale(i);
            pi.parameterType=pmd.getParameterType(i);
            pi.parameterTypeName=pmd.getParameterTypeName(i);
            if(pi.parameterTypeName==null){
                pi.parameterTypeName="";
            }
            pi.parameterClassName=pmd.getParameterClassName(i);
            if(pi.parameterClassName==null){
                pi.parameterClassName="";
            }
            pi.parameterMode=pmd.getParameterMode(i);
        }
    }
    
    @Override
    public int getParameterCount() throws SQLException {
        return parameterCount;
    }

    @Override
    public int isNullable(int param) throws SQLException {
        // An index outside 1..count raises ArrayIndexOutOfBoundsException rather than
        // SQLException, and before populate or readExternal the array is null.
        return parameterArr[param-1].nullable;
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        return parameterArr[param-1].signed;
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        return parameterArr[param-1].precision;
    }

    @Override
    public int getScale(int param) throws SQLException {
        return parameterArr[param-1].scale;
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        return parameterArr[param-1].parameterType;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        return parameterArr[param-1].parameterTypeName;
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        return parameterArr[param-1].parameterClassName;
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        return parameterArr[param-1].parameterMode;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // No wrapped object is kept, so unwrap always fails and isWrapperFor always answers false.
        throw new SQLException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(parameterCount);
        // Relies on parameterCount equaling the array length, which populate and readExternal both
        // set up.
        for(int i=0;i<parameterCount;i++){
            this.parameterArr[i].writeExternal(out);
        }
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        parameterCount=in.readInt();
        // Builds fresh entries, replacing any earlier contents.
        parameterArr=new OneParamInfo[parameterCount];
        for(int i=0;i<parameterCount;i++){
            parameterArr[i]=new OneParamInfo();
            parameterArr[i].readExternal(in);
        }
    }
    
}
