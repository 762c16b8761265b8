package com.syvalor.dboperate.query;

import static org.junit.Assert.assertEquals;

import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.RecPageInfor;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.util.obj.ObjFactory;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class QrySQLGenUtilTest {

	/**
	 * A request that answers getParameter from a map, nothing else.
	 */
	static HttpServletRequest request(final Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(QrySQLGenUtilTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameter")) {
						return params.get(args[0]);
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	public void generatorFromObjFactoryBuildsParameterisedSelect() {
		DBOper op = (DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
		op.executeSQL("DROP TABLE IF EXISTS T_DB_QRY");
		op.executeSQL("CREATE TABLE T_DB_QRY (ID INT)");
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put(QrySQLGenerator.PARAMNAME_VIEWFLDS, "TABLE_NAME,TABLE_TYPE");
			params.put("TABLE_SCHEMA", op.getFirstValueFromQuery("SELECT DATABASE()", true, null));
			params.put("TABLE_SCHEMA_oper", "=");
			params.put("TABLE_NAME", "DB_QR");
			params.put(QrySQLGenerator.PARAMNAME_ORDERSTR, "TABLE_NAME DESC");
			QrySQLInfo qsi = QrySQLGenUtil.getQrySQLInfo("dbTablesQry", request(params));
			assertEquals("SELECT TABLE_NAME AS TABLE_NAME,TABLE_TYPE AS TABLE_TYPE \nFROM information_schema.TABLES "
					+ "\nWHERE 1=1 AND TABLE_SCHEMA = ? AND TABLE_NAME LIKE ?  \nORDER BY TABLE_NAME DESC",
					qsi.getSql().toString());
			assertEquals(2, qsi.getParamList().size());

			RecPageInfor rpi = new RecPageInfor(10, 1);
			DBTableObject tab = QrySQLGenUtil.getDBTableObject(qsi, rpi);
			assertEquals(1, rpi.getRecCount());
			tab.reset();
			tab.next();
			assertEquals("T_DB_QRY", tab.getFieldValue("TABLE_NAME"));
			assertEquals("T_DB_QRY", QrySQLGenUtil.getHTMLViewString(tab, 0));

			// LIKE sent by the request, a string of its own, still wraps the value in wildcards
			params.put("TABLE_NAME_oper", new String("LIKE"));
			rpi = new RecPageInfor(10, 1);
			QrySQLGenUtil.getDBTableObject(QrySQLGenUtil.getQrySQLInfo("dbTablesQry", request(params)), rpi);
			assertEquals(1, rpi.getRecCount());
		} finally {
			op.executeSQL("DROP TABLE IF EXISTS T_DB_QRY");
		}
	}
}
