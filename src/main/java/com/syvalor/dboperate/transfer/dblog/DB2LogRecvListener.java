/*
 * Callbacks for a committed transaction's tables, which may be null, and for monitor shutdown.
 */
package com.syvalor.dboperate.transfer.dblog;

import com.syvalor.dboperate.dbtable.DBTableObject;

import java.util.List;

public interface DB2LogRecvListener {
	public void commitTableList(List<DBTableObject> tabList);
	public void endMonitor();
}
