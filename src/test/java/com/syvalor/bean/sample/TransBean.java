package com.syvalor.bean.sample;

import com.syvalor.bean.annotation.DBOperTrans;
import com.syvalor.dboperate.DBOper;
import com.syvalor.util.obj.ObjFactory;

/** Not scanned with the sample package (no @BeanInfo): put by the test. */
public class TransBean {
	@DBOperTrans
	public void insertTwo(boolean fail) {
		DBOper oper = (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
		oper.executeSQL("INSERT INTO T_BEAN_TX(ID) VALUES(1)");
		oper.executeSQL("INSERT INTO T_BEAN_TX(ID) VALUES(2)");
		if (fail) {
			throw new IllegalStateException("fail after inserts");
		}
	}
}
