/*
 * Runs one batch of queued JDBC requests for a channel on a pool thread and dispatches each
 * request to its target by reflection. A request with no service id targets the worker itself,
 * which is how connectDb is reached. Other requests look up the channel's remote object map by id.
 * A batch gets a single reply through setSendData: either the last request's return value or an
 * error describing the first failure.
 */
package com.syvalor.dboperate.jdbc.server;

import com.syvalor.dboperate.jdbc.server.sql.RemoteConnection;
import com.syvalor.dboperate.jdbc.transfer.JdbcReqObj;
import com.syvalor.dboperate.jdbc.transfer.JdbcRespObj;
import com.syvalor.dboperate.jdbc.transfer.NetWorkRecvData;
import com.syvalor.dboperate.jdbc.transfer.NetWorkSendData;
import com.syvalor.dboperate.jdbc.transfer.RemoteObject;
import com.syvalor.util.CommonUtil;
import com.syvalor.util.log.AbstractLogger;

import java.lang.reflect.Method;
import java.util.Map;

public class JdbcReqWorker implements Runnable {

	NIOJdbcChannel channel;

	public JdbcReqWorker(NIOJdbcChannel channel) {
		this.channel = channel;
	}

	/**
	 * Reached reflectively by a request with an empty service id. If a validator is set, a null
	 * result rejects the login. If none is set, user and password are not checked and only dbName
	 * is recorded. Each call builds a new RemoteConnection with the server's connection source,
	 * sharing flag and SQL actions.
	 */
	public RemoteConnection connectDb(String dbName, String user, String password) {
		NIOJdbcServer server = (NIOJdbcServer) channel.getServer();
		ValidateDBUser valDbUser = server.getValDbUser();
		DBUserInfo userInfo = null;
		if (valDbUser != null) {
			userInfo = valDbUser.validate(dbName, user, password);
			if (userInfo == null) {
				throw new RuntimeException(new StringBuilder(
						"user is invalidate!can't connect db[").append(dbName)
						.append("]").toString());
			}
		} else {
			userInfo = new DBUserInfo();
			userInfo.setDbName(dbName);
		}
		RemoteConnection rmtConn = new RemoteConnection(server.getConn,
				server.isShareConnection(), userInfo);
		rmtConn.setExecSqlAction(server.execSqlAction);
		rmtConn.setFilterSqlAction(server.filterSqlAction);
		return rmtConn;
	}

	/**
	 * Removes descendants depth first before the object itself: if A parents B and B parents C,
	 * removing A drops C, then B, then A.
	 */
	private void removeService(String serviceId,
			Map<String, RemoteObject> serviceMap) {
		for (RemoteObject ro : serviceMap.values()) {
			RemoteObject pRo = ro.getParentRemote();
			if (pRo != null && pRo.getServiceId().equals(serviceId)) {
				removeService(ro.getServiceId(), serviceMap);
			}
		}
		serviceMap.remove(serviceId);
	}

	public void run() {
		int lastIndex = channel.recvReqDataList.size() - 1;
		boolean hasCloseReq = false;
		for (int i = 0; i <= lastIndex; i++) {
			NetWorkRecvData recvReqData = channel.recvReqDataList.get(i);
			JdbcReqObj reqObj = recvReqData.getJdbcReqObj();// only has one reqObj in recvReqData
			String serviceId = reqObj.getServiceObjId();
			Object retObj = null;
			Object remoteService = null;
			try {
				if (serviceId == null || serviceId.length() == 0) {
					remoteService = this;
				} else {
					boolean isCloseReq = reqObj.getMethodName().equals("close");
					if (!hasCloseReq && isCloseReq) {
						hasCloseReq = true;
					}
					// A close for an id that is already gone is tolerated and invokes nothing. For
					// a known id, the whole subtree leaves the map before close is invoked.
					remoteService = channel.remoteObjMap.get(serviceId);
					if (remoteService == null) {
						if (!isCloseReq) {
							throw new RuntimeException(new StringBuilder(
									"not found remote service [")
									.append(serviceId).append("]").toString());
						}
					} else {
						if (isCloseReq) {
							removeService(serviceId, channel.remoteObjMap);
						}
					}
				}
				if (remoteService != null) {
					Class<?> serCls = remoteService.getClass();
					Method method = serCls.getMethod(
							reqObj.getMethodName(), reqObj.getArgClsArr());
					retObj = method.invoke(remoteService,
							reqObj.getArgArr());
				}
				// If the batch held a close, the loop below counts entries only until it can
				// decide. The original connection is closed only when the map holds exactly one
				// entry and that entry is a RemoteConnection. An empty map, a second entry, or a
				// first entry of another type leaves the connection open.
				if (i == lastIndex) {
					if (hasCloseReq) {
						int rmtCnt = 0;
						RemoteConnection rmtConn = null;
						for (RemoteObject ro : channel.remoteObjMap.values()) {
							rmtCnt++;
							if (!(ro instanceof RemoteConnection)) {
								break;
							}
							rmtConn = (RemoteConnection) ro;
							if (rmtCnt > 1) {
								break;
							}
						}
						if (rmtCnt == 1 && rmtConn != null) {
							rmtConn.closeOrigConnection();
						}
					}
					if (reqObj.isRetValue()) {
						JdbcRespObj respObj = new JdbcRespObj(retObj, false);
						NetWorkSendData nwsd = new NetWorkSendData(respObj);
						channel.setSendData(nwsd);
						return;
					} else {
						throw new RuntimeException("last request must return value!");
					}
				} else if (reqObj.isRetValue() || retObj != null) {
					throw new RuntimeException("return value must be last request");
				}
			} catch (Exception e) {
				// The reply carries a short message plus the unwrapped original throwable, and the
				// rest of the batch is skipped.
				Throwable origE = CommonUtil.getOrignalThrowable(e);
				AbstractLogger logger = this.channel.getServer().getLogger();
				if (logger != null) {
					logger.error(new StringBuilder(
							"execute jdbc reqeust[").append(reqObj)
							.append("] error").toString(), e);
				}
				String msg = new StringBuilder("do jdbc request [")
						.append(
								(remoteService != null ? remoteService
										.getClass().getSimpleName() : "null"))
						.append(".").append(reqObj.getMethodName())
						.append("] error.").toString();
				JdbcRespObj respObj = new JdbcRespObj(new Object[] { msg,
						origE }, true);
				NetWorkSendData nwsd = new NetWorkSendData(respObj);
				channel.setSendData(nwsd);
				return;
			}
		}
		// Reached only when the request list is empty.
		throw new RuntimeException("must have return value!");
	}
}
