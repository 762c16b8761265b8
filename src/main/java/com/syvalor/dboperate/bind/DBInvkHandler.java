package com.syvalor.dboperate.bind;

import com.syvalor.dboperate.transaction.DBOperTransaction;
import com.syvalor.util.DBOperUtil;
import com.syvalor.util.log.AbstractLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DBInvkHandler extends GenInvkHandler {
	
	private AbstractLogger logger;
	DBInvkHandler(DBProxyFactory proxyFactory,AbstractLogger logger) {
		super(proxyFactory);
		this.logger = logger;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		return dispatchByMethod(proxy, method, args);
	}
	
	protected Object dispatchByMethod(Object proxy, Method method, Object[] args)
			throws Throwable {
		String mthdName = method.getName();
		if (logger != null) logger.info("invoke " + mthdName);
		// innerObj is the DBProxyFactory passed to the constructor, so this cast holds for every
		// handler built there.
		DBProxyFactory proxyFactory = (DBProxyFactory)this.innerObj;
		boolean needTrans = true;
		// A null noTransMthds means every method runs in a transaction. Matching is by name only,
		// so all overloads of a listed name skip it.
		if (proxyFactory.noTransMthds != null) {
			int i = DBOperUtil.indexOf(mthdName, proxyFactory.noTransMthds);
			if (i != -1) needTrans=false;
		}
		
		DBOperTransaction trans = null;
		if (needTrans) trans = DBOperTransaction.getDBOperTransaction(proxyFactory.getDbId());
		if (trans != null) trans.begin();
		// Any Throwable from the call rolls back, including reflection failures, and is then
		// rethrown; a target method's own exception is rethrown as it was thrown. Commit happens
		// only after a normal return.
		try {
			Object retValue = method.invoke(proxyFactory.getTarget(), args);
			if (trans != null) trans.commit();
			return retValue;
		}catch(Throwable th) {
			if (th instanceof InvocationTargetException) th = ((InvocationTargetException)th).getTargetException();
			if (trans != null) trans.rollback(th);
			throw th;
		}
	}
}
