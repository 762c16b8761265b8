/*
 * Describes a call of a named method on a service object picked by id, with the parameter classes,
 * argument values and a retValue flag. writeExternal writes the id, name, flag and a one-byte
 * parameter count, then each parameter's class id and value through ClassSerrializeMgr.
 * readExternal reads the same fields in the same order. Arguments that stand for service objects
 * travel as ServiceObjArg ids, and doWithServiceObjArg swaps them for objects from a map after
 * reading.
 */
package com.syvalor.dboperate.jdbc.transfer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class JdbcReqObj extends TransferObj implements Externalizable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 以服务对象Id代替服务对象的参数
     */
    public static class ServiceObjArg implements Serializable{
        private static final long serialVersionUID = 1L;
        
        String serviceObjId;
        
        public ServiceObjArg(String serviceObjId){
            this.serviceObjId=serviceObjId;
        }
        @Override
        public String toString(){
            return "serviceObj["+this.serviceObjId+"]";
        }
    }
    
    /**
     * Defaults to an empty string because writeUTF cannot write null; methodName has no default
     * and must be set before writing.
     */
    private String serviceObjId="";
    private String methodName;
    private Class<?>[] argClsArr;
    private Object[] argArr;
    private boolean retValue=true;
    
    public JdbcReqObj(){ }
    
    @Override
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append("serviceId:").append(serviceObjId);
        sb.append(";methodName:").append(methodName);
        sb.append(";argCls:").append(Arrays.toString(argClsArr));
        sb.append(";argObj:").append(Arrays.toString(argArr));
        sb.append(";retValue:").append(retValue);
        return sb.toString();
    }
    
    /**
     * Parameter classes come from the method's declared types, so each must be one of
     * ClassSerrializeMgr's table classes or writeExternal throws IllegalArgumentException. argArr
     * is kept as given.
     */
    public JdbcReqObj(Method method,String serviceObjId,Object[] argArr){
        this.methodName=method.getName();
        this.argClsArr=method.getParameterTypes();
        this.serviceObjId=serviceObjId;
        this.argArr=argArr;
    }
    
    public JdbcReqObj(String methodName,Class<?>[] argClsArr,String serviceObjId,Object[] argArr){
        this.methodName=methodName;
        this.argClsArr=argClsArr;
        this.serviceObjId=serviceObjId;
        this.argArr=argArr;
    }
    
    /**
     * ServiceObjArg参数替换为对应的服务对象
     */
    public void doWithServiceObjArg(Map<String,RemoteObject> serviceMap){
        // Replaces placeholders in place; an id missing from the map leaves null in that slot.
        if(argArr!=null){
            for(int i=0;i<argArr.length;i++){
                if(argArr[i] instanceof ServiceObjArg){
                    ServiceObjArg sObjArg=(ServiceObjArg)argArr[i];
                    argArr[i]=serviceMap.get(sObjArg.serviceObjId);
                }
            }
        }
    }
    
    public String getServiceObjId() {
        return serviceObjId;
    }
    public void setServiceObjId(String serviceObjId) {
        this.serviceObjId = serviceObjId;
    }
    public String getMethodName() {
        return methodName;
    }
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
    public Class<?>[] getArgClsArr() {
        return argClsArr;
    }
    public void setArgClsArr(Class<?>[] argClsArr) {
        this.argClsArr = argClsArr;
    }
    public Object[] getArgArr() {
        return argArr;
    }
    public void setArgArr(Object[] argArr) {
        this.argArr = argArr;
    }
    public boolean isRetValue() {
        return retValue;
    }
    public void setRetValue(boolean retValue) {
        this.retValue = retValue;
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(serviceObjId);
        out.writeUTF(methodName);
        out.writeBoolean(retValue);
        // The count fits in one byte, so more than 127 parameters would wrap to a negative value
        // and no arguments would be written or read. argArr must have at least as many entries as
        // argClsArr.
        byte paramCnt=(byte)((argClsArr==null)?0:argClsArr.length);
        out.writeByte(paramCnt);
        if(paramCnt>0){
            //只序列化参数的数据
            for(int i=0;i<paramCnt;i++){
                int clsId=ClassSerrializeMgr.getClsIdByClass(argClsArr[i]);
                out.writeInt(clsId);
                ClassSerrializeMgr.writeToStream(argArr[i],clsId,out);
            }
        }
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        serviceObjId=in.readUTF();
        methodName=in.readUTF();
        retValue=in.readBoolean();
        byte paramCnt=in.readByte();
        if(paramCnt>0){
            // With a count of 0 both arrays are left untouched, so a freshly built object keeps
            // them null rather than empty.
            argClsArr=new Class<?>[paramCnt];
            argArr=new Object[paramCnt];
            for(int i=0;i<paramCnt;i++){
                int clsId=in.readInt();
                argClsArr[i]=ClassSerrializeMgr.getClassById(clsId);
                argArr[i]=ClassSerrializeMgr.readFromStream(clsId,in);
            }
        }
    }
    
}
