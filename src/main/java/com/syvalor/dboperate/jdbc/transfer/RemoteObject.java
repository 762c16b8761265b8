/*
 * Contract for objects reached by a service id, giving a result object, a parent and close.
 */
package com.syvalor.dboperate.jdbc.transfer;

import java.sql.SQLException;

/**
 * 远程对象,通用接口，用于规范调用动作在远程对象级别的析构
 */
public interface RemoteObject {
    public String getServiceId();
    
    public Object getRetObj();
    
    public RemoteObject getParentRemote();
    
    public void close() throws SQLException;
}
