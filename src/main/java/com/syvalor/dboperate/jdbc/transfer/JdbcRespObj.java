/*
 * Carries the outcome of a call: a return value, or an error when the error flag is set. On
 * success, a RemoteObject result also sets serviceId from it. On error, the constructor rebuilds a
 * SQLException chain without stack traces or turns any other error into text; the error is either
 * the value itself or element 1 of an Object[]. writeExternal writes the flag, serviceId and the
 * whole result through writeObject.
 */
package com.syvalor.dboperate.jdbc.transfer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

public class JdbcRespObj extends TransferObj implements Externalizable {
    private static final long serialVersionUID = 1L;
    private Object retObj;
    private String serviceId="";
    private boolean error;
    @Override
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append("serviceId:").append(serviceId);
        sb.append(";error:").append(error);
        sb.append(";retObj.Class:").append((retObj!=null)?retObj.getClass():null);
        return sb.toString();
    }
    public JdbcRespObj(){
        
    }
    public JdbcRespObj(Object retObj,boolean error){
        this.error=error;
        this.retObj=retObj;
        if(!this.error){
            if(retObj instanceof RemoteObject){
                this.serviceId=((RemoteObject)retObj).getServiceId();
            }
        }else{
            Object errObj=retObj;
            Object[] objArr=null;
            // For an Object[] result the error sits at index 1, so the array needs at least two
            // entries, and it is changed in place.
            if(retObj instanceof Object[]){
                objArr=(Object[])retObj;
                errObj=objArr[1];
            }
            if(errObj instanceof SQLException){
                SQLException origExp=(SQLException)errObj;
                // The copy keeps only message, SQLState and vendor code; the original's cause and
                // concrete subclass are not kept.
                SQLException exp=cloneSQLException(origExp);
                //去除堆栈
                StackTraceElement[] emptyTraces=new StackTraceElement[0];
                exp.setStackTrace(emptyTraces);
                //后续异常链也处理
                origExp=origExp.getNextException();
                SQLException nextExp=exp;
                // Walks the original chain and links each copy to the previous one, so the copied
                // chain keeps the same order.
                while(origExp!=null){
                    SQLException clonedExp=cloneSQLException(origExp);
                    clonedExp.setStackTrace(emptyTraces);
                    nextExp.setNextException(clonedExp);
                    nextExp=clonedExp;
                    origExp=origExp.getNextException();
                }
                //回赋
                if(objArr!=null){
                    objArr[1]=exp;
                }else{
                    this.retObj=exp;
                }
            }else{
                //其它错误转为字符串
                if(objArr!=null){
                    // For example, an exception becomes its toString text, and a null error
                    // becomes "null".
                    objArr[1]=String.valueOf(errObj);
                }else{
                    this.retObj=String.valueOf(retObj);
                }
            }
        }
    }
    
    private SQLException cloneSQLException(SQLException ex){
        String msg=ex.getMessage();
        String sqlState=ex.getSQLState();
        int errCode=ex.getErrorCode();
        return new SQLException(msg,sqlState,errCode);
    }
    
    public Object getRetObj() {
        return retObj;
    }
    public void setRetObj(Object retObj) {
        this.retObj = retObj;
    }
    public boolean isError() {
        return error;
    }
    public void setError(boolean error) {
        this.error = error;
    }
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(error);
        out.writeUTF(serviceId);
        // The result carries no type id; it goes whole through Java serialization.
        out.writeObject(retObj);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        error=in.readBoolean();
        serviceId=in.readUTF();
        retObj=in.readObject();
    }
    
}
