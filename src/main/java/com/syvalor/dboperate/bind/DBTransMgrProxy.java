package com.syvalor.dboperate.bind;

/**
 * 事务封装代理
 *  使用:
 *  Object obj = DBTransMgrProxy.doInTrans(new DBTransMgrProxy.BizCallback() {
					public Object doBiz() throws Exception {
						//todo
						
						return Object...;
					}
				});
 */
public class DBTransMgrProxy {
	
	public interface BizCallback {
		Object doBiz() throws Exception;
	}
	
	/**
	 * No dbId or noTransMethod is set, so doBiz always runs in the transaction looked up for a
	 * null id.
	 */
	private static BizCallback getBizCallback(BizCallback obj) {
		DBProxyFactory dbProxFty = new DBProxyFactory();
		dbProxFty.setTarget(obj);
		return (BizCallback)dbProxFty.getObject();
	}
	
	/**
	 * A new proxy is built on every call. doBiz commits on normal return and rolls back on any
	 * exception.
	 */
	public static Object doInTrans(BizCallback bcb) throws Exception {
		bcb = getBizCallback(bcb);
		return bcb.doBiz();
	}
}
