/*
 * Runs a @DBOperTrans method inside a DBOperTransaction. onBefore resolves the DB id and
 * transaction mode, stores the transaction in the context's data slot and begins it. onException
 * rolls that stored object back, and onAfter commits it. The single shared INSTANCE holds no
 * per-call state; everything for one call lives in the AopContext.
 */
package com.syvalor.bean;

import com.syvalor.bean.annotation.DBOperTrans;
import com.syvalor.dboperate.ConnectionCfg;
import com.syvalor.dboperate.GetConnection;
import com.syvalor.dboperate.GetConnectionImpl;
import com.syvalor.dboperate.transaction.DBOperTransaction;
import com.syvalor.util.obj.ObjFactory;

public class TransactionAopBiz implements AopCallback {
	
	private TransactionAopBiz(){
	}
	
	public static final TransactionAopBiz INSTANCE=new TransactionAopBiz();
	
	public void onBefore(AopContext context) {
		// The connection provider is looked up from ObjFactory under the key "GetConnectionImpl"
		// on every call.
		GetConnection getConn = (GetConnection)ObjFactory.getInstance().getObjectByKey("GetConnectionImpl");
		DBOperTrans transAnnt=context.getOrigMethod().getAnnotation(DBOperTrans.class);
		int transMode=transAnnt.ctlTransMode();
		DBOperTransaction dbOperTrans = null;
		// With ctlTransMode 0 the mode comes from the connection config. An empty dbId resolves to
		// the default DB id inside getConnectionCfg.
		if(transMode==0){
		    ConnectionCfg connCfg=getConn.getConnectionCfg(transAnnt.dbId());
		    String DBID = connCfg.getDBID();
		    transMode = connCfg.getCtrlTransMode();
			// mode 1 is resolved by server type and connection provider
			if(transMode==1){
				if(connCfg.getJ2eeServerType()==ConnectionCfg.J2EESEVER_UNKNOWN){
					transMode=ConnectionCfg.TRANSMODE_JDBC;
				}
				else if(getConn instanceof GetConnectionImpl){
					transMode=ConnectionCfg.TRANSMODE_JTA;
				}
				else{
					transMode=ConnectionCfg.TRANSMODE_JDBC;
				}
			}
			// The config's own DBID is used here, so an empty annotation dbId becomes the resolved
			// default id.
			dbOperTrans = DBOperTransaction.forceGetDBOperTransaction(DBID, transMode);
		}else{
			// A non-zero annotation mode is used as given, together with the raw dbId.
			dbOperTrans = DBOperTransaction.forceGetDBOperTransaction(transAnnt.dbId(), transMode);
		}
		// The transaction is stored before begin(), so it is already in the context if begin
		// throws.
		context.setData(dbOperTrans);
		dbOperTrans.begin();
	}
	
	public void onException(AopContext context, Throwable e) {
		DBOperTransaction dbOperTrans=(DBOperTransaction)context.getData();
		dbOperTrans.rollback(e);
	}

	public void onAfter(AopContext context,Object retValue) {
		DBOperTransaction currTrans=DBOperTransaction.getCurrentTransaction();
		// The commit runs only while a current transaction exists; otherwise onAfter does nothing.
		if(currTrans!=null){
			 DBOperTransaction dbOperTrans=(DBOperTransaction)context.getData();
			 dbOperTrans.commit();
		}
	}
}
