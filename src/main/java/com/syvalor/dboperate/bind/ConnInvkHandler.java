/*
 * Decides, for each call on a Connection proxy, whether to pass it to the real connection held in
 * a ConnInfo. Under thread transaction control it refuses transaction methods and ignores close,
 * so the shared connection stays open. Outside control every call is forwarded unchanged.
 */
package com.syvalor.dboperate.bind;

import com.syvalor.util.log.AbstractLogger;
import com.syvalor.util.DBOperUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnInvkHandler extends GenInvkHandler {
	protected AbstractLogger logger;

	ConnInvkHandler(GetConnImplBindThd.ConnInfo ci, AbstractLogger logger) {
		super(ci);
		this.logger = logger;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// innerObj is read as the ConnInfo this handler was built with.
		GetConnImplBindThd.ConnInfo ci = (GetConnImplBindThd.ConnInfo) innerObj;
		String mthdName = method.getName();
		if (ci.isInConnTransCtrl()) {
			if (logger != null)
				logger.info(new StringBuilder("invoke proxy.").append(mthdName)
						.append(" in ctrl...").toString());
			// 不能调用事务相关方法
			String[] checkNames = { "setAutoCommit", "commit", "rollback" };
			// setAutoCommit, commit and rollback are refused because the transaction on a
			// controlled connection is managed for the whole thread.
			if (DBOperUtil.indexOf(mthdName, checkNames) != -1) {
				throw new RuntimeException("不能调用事务相关方法，事务全局统一管理！");
			}
			// 直接返回，而不调用close()方法！
			if (mthdName.equals("close")) {
				if (logger != null)
					logger.info("invoke ConnectionProxy's close()...");
				return null;
			}
			return invokeTarget(method, ci.getConn(), args);
		} else {
			if (logger != null)
				logger.info(new StringBuilder("invoke proxy.").append(mthdName)
						.append(" not in ctrl...").toString());
			return invokeTarget(method, ci.getConn(), args);
		}
	}

	private Object invokeTarget(Method method, Object target, Object[] args)
			throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
