/*
 * Base for client-side proxies of remote JDBC objects: each instance pairs the id of an object
 * held by the server with the network client that carries calls to it. Subclasses send no-argument
 * calls through getRetValueBy0Args, which passes the method name with remoteId and checks the type
 * of the returned value. Both fields are transient, so Java serialization leaves them out.
 */
package com.syvalor.dboperate.jdbc.client;

import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;

import java.sql.SQLException;

public abstract class DBOperClientObj {

  @SuppressWarnings("unchecked")
  protected <T> T getRetValueBy0Args(String methodName, Class<T> clazz)
      throws SQLException {
    JdbcReqObj reqObj = new JdbcReqObj(methodName, null, this.remoteId, null);
    JdbcRespObj respObj = this.client.invokeRemote(reqObj);
    Object retObj = respObj.getRetObj();
    if (retObj != null) {
      if (!clazz.isAssignableFrom(retObj.getClass())) {
        throw new ClassCastException("from " + retObj.getClass() + " to "
            + clazz);
      }
      return (T) retObj;
    } else {
      return null;
    }
  }

  protected transient String remoteId;

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  protected transient DBOperNetWorkClient client;

  public DBOperNetWorkClient getClient() {
    return this.client;
  }

  public void setClient(DBOperNetWorkClient client) {
    this.client = client;
  }

}
