/*
 * Talks to the remote database service over one TCP socket, framing each request as a
 * length-prefixed serialized object. Calls that need no return value are only queued in
 * reqObjList; the next call that needs one writes the whole queue in order, then reads a single
 * length-prefixed response and turns a server-side error into an SQLException. Remote objects to
 * be released are collected in needCloseRemoteObjs under its own lock and sent as close requests
 * ahead of the next call. A transport failure closes the client, after which every call fails
 * except "close".
 */
package com.syvalor.dboperate.jdbc.client;

import com.syvalor.dboperate.jdbc.DBOperConnection;
import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;
import com.syvalor.dboperate.jdbc.transfer.TransferObj;
import com.syvalor.util.stream.ByteArrAccessOutStream;
import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBOperNetWorkClient {

  private Socket socket;
  private InputStream is;
  private OutputStream os;
  private boolean closed = false;
  /**
   * Requests waiting to be written; emptied on every send, even one that fails partway through
   * writing.
   */
  private final List<JdbcReqObj> reqObjList = new ArrayList<JdbcReqObj>();
  private final ArrayList<String> needCloseRemoteObjs = new ArrayList<String>();

  /**
   * Opens the remote database session; the service id in the response names this connection on the
   * server.
   */
  @SuppressWarnings("all")
  protected String connectDb(String dbName, String user, String password)
      throws SQLException {
    JdbcReqObj reqObj = new JdbcReqObj();
    String method = "connectDb";
    reqObj.setMethodName(method);
    Class[] argArr = new Class[] { String.class, String.class, String.class };
    reqObj.setArgClsArr(argArr);
    reqObj.setArgArr(new Object[] { dbName, user, password });
    JdbcRespObj respObj = this.invokeRemote(reqObj);
    return respObj.getServiceId();
  }

  /**
   * Connects with a 10-second timeout and disables Nagle's algorithm so small frames go out at
   * once; the session id from connectDb becomes the connection's remoteId. On any failure the
   * socket is closed and the error is rethrown unchecked.
   */
  public DBOperNetWorkClient(String ip, String port, String dbName,
      String user, String password, DBOperConnection conn) {
    super();
    socket = new Socket();
    InetSocketAddress endPoint = new InetSocketAddress(ip, Integer.parseInt(port));
    try {
      socket.connect(endPoint, 10000);
      this.socket.setTcpNoDelay(true);
      is = socket.getInputStream();
      os = socket.getOutputStream();
      String connectedId = this.connectDb(dbName, user, password);
      conn.setRemoteId(connectedId);
    } catch (Exception e) {
      this.close();
      if(e instanceof RuntimeException){
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    }
  }

  public void close() {
    // The flag makes close idempotent, and each close error is ignored so both streams and the
    // socket all get a close attempt.
    if (closed) {
      return;
    }
    this.closed = true;
    try {
      if (is != null) {
        is.close();
      }
    } catch (IOException e1) {
    }
    try {
      if (os != null) {
        os.close();
      }
    } catch (IOException e1) {
    }
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  public void addCloseRemoteObj(String remoteId) {
    // After close the id is dropped rather than queued.
    if (closed) {
      return;
    }
    synchronized (this.needCloseRemoteObjs) {
      this.needCloseRemoteObjs.add(remoteId);
    }
  }

  private void doNeedCloseRemoteObjs() throws SQLException {
    String[] closeRemotes = null;
    // The ids are copied and cleared under the lock and sent outside it, so adders are not blocked
    // while the network round trip runs.
    synchronized (this.needCloseRemoteObjs) {
      int closeSize = needCloseRemoteObjs.size();
      if (closeSize > 0) {
        closeRemotes = new String[closeSize];
        this.needCloseRemoteObjs.toArray(closeRemotes);
        this.needCloseRemoteObjs.clear();
      }
    }
    if (closeRemotes != null) {
      JdbcReqObj closeReqObj = null;
      for (String remoteId : closeRemotes) {
        closeReqObj = new JdbcReqObj("close", null, remoteId, null);
        closeReqObj.setRetValue(false);
        reqObjList.add(closeReqObj);
      }
      // Only the last close request asks for a reply, so the whole batch, plus anything queued
      // earlier, is sent and confirmed in one round trip; closeReqObj is set because closeSize was
      // above zero.
      closeReqObj.setRetValue(true);
      invokeRemoteImpl();
    }
  }

  @SuppressWarnings("resource")
  private JdbcRespObj invokeRemoteImpl() throws SQLException {
    int respSize;
    byte[] respByteArr;
    try {
      try {
        for (JdbcReqObj reqObjTmp : this.reqObjList) {
          ByteArrAccessOutStream baos = new ByteArrAccessOutStream();
          baos.reset();
          TransferObj.serializeObject(baos, reqObjTmp);
          // Each request is its own frame: an integer byte count followed by the serialized bytes.
          StreamUtil.writeInteger(this.os, baos.size());
          os.write(baos.getByteArray(), 0, baos.size());
        }
        this.os.flush();
      } finally {
        this.reqObjList.clear();
      }
      respSize = StreamUtil.readInteger(this.is);
      if (respSize < 0) {
        throw new RuntimeException("invalid respSize[" + respSize + "]");
      }
      // The buffer starts at no more than 64 KiB and doubles up to respSize as data arrives, e.g.
      // respSize 200000 grows 65536, then 131072, then 200000, so a large length is not allocated
      // in one step.
      respByteArr = new byte[Math.min(respSize, 65536)];
      int restLen = respSize;
      int dataLen = 0;
      while (restLen > 0) {
        if (dataLen == respByteArr.length) {
          respByteArr = Arrays.copyOf(respByteArr,
              (int) Math.min((long) respSize, respByteArr.length * 2L));
        }
        int len = is.read(respByteArr, dataLen,
            Math.min(restLen, respByteArr.length - dataLen));
        // A read of -1 means the peer closed the socket in the middle of a response.
        if (len == -1) {
          throw new RuntimeException("socket closed by peer!");
        }
        if (len == 0) {
          throw new RuntimeException("can't read data!");
        }
        restLen -= len;
        dataLen += len;
      }
      if (dataLen != respSize) {
        throw new RuntimeException("read data size[" + dataLen + "]!="
            + "respSize[" + respSize + "]");
      }
    } catch (Exception e) {
      // Any failure here leaves the stream out of step with the server, so the client is closed
      // and the error rethrown unchecked.
      this.close();
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    }
    JdbcRespObj respObj = (JdbcRespObj) TransferObj.buildObject(respByteArr);
    // An error reply carries either the exception itself or an Object[] of a message prefix and
    // the exception. An SQLException is rebuilt keeping its SQL state, error code and chained next
    // exception; anything else becomes an SQLException from its string form.
    if (respObj.isError()) {
      Object retObj = respObj.getRetObj();
      String preMsg = null;
      if (retObj instanceof Object[]) {
        Object[] objArr = (Object[]) retObj;
        preMsg = (String) objArr[0];
        retObj = objArr[1];
      }
      if (retObj instanceof SQLException) {
        SQLException expInServer = (SQLException) retObj;
        String msg = preMsg != null ? preMsg + expInServer.getMessage():expInServer.getMessage() ;
        SQLException expInClient = new SQLException(msg,
            expInServer.getSQLState(), expInServer.getErrorCode());
        SQLException nextExp = expInServer.getNextException();
        expInClient.setNextException(nextExp);
        throw expInClient;
      } else {
        throw new SQLException(preMsg != null ?preMsg + String.valueOf(retObj) : String.valueOf(retObj));
      }
    }
    return respObj;
  }

  /**
   * Pending remote closes are flushed first; the request is then queued, and only when it wants a
   * return value is the queue sent and its response returned, otherwise the result is null.
   */
  public JdbcRespObj invokeRemote(JdbcReqObj reqObj) throws SQLException {
    if (closed) {
      // A close on an already closed client is a no-op that returns null.
      if ("close".equals(reqObj.getMethodName())) {
        return null;
      }
      throw new SQLException("socket is closed!");
    }
    doNeedCloseRemoteObjs();
    JdbcRespObj respObj;
    if (!reqObj.isRetValue()) {
      this.reqObjList.add(reqObj);
      return null;
    } else {
      this.reqObjList.add(reqObj);
      respObj = this.invokeRemoteImpl();
    }
    return respObj;
  }

}
