package com.syvalor.dboperate.transfer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableOperImpl;
import com.syvalor.dboperate.dbtable.DbtTestSupport;
import com.syvalor.dboperate.dbconnect.DBConnectFactory;
import com.syvalor.dboperate.transfer.TransferConfig;
import com.syvalor.dboperate.transfer.TransferContext;
import com.syvalor.dboperate.transfer.TransferResult;

/**
 * Transfers from one DBID to another in the five modes, configured by XML.
 */
public class GeneralTransferFlowCtlTest {

	private static final String TARGET_DBID = "T_DBT_TARGET";

	private static DBTableOperImpl oper;

	@BeforeClass
	public static void setUp() throws Exception {
		DbtTestSupport.exec("DROP TABLE IF EXISTS T_DBT_TS", "DROP TABLE IF EXISTS T_DBT_TT",
				"CREATE TABLE T_DBT_TS(ID INT PRIMARY KEY, NAME VARCHAR(20), ACT INT)",
				"CREATE TABLE T_DBT_TT(ID INT PRIMARY KEY, NAME VARCHAR(20), NOTE VARCHAR(10))",
				"INSERT INTO T_DBT_TS VALUES(1,'a',2),(2,'b',1),(3,'c',3),(4,'d',4)");
		oper = DbtTestSupport.tabOper();
		DBConnectFactory factory = (DBConnectFactory) DbtTestSupport.getConn();
		if (!factory.checkDBConnSetExist(TARGET_DBID)) {
			factory.putDBConnectSet(TARGET_DBID, "org.mariadb.jdbc.Driver", DbtTestSupport.jdbcUrl(),
					System.getProperty("db.user", "root"), System.getProperty("db.password", ""),
					System.getProperty("db.name", "test"), "MYSQL");
		}
	}

	private static TransferConfig config(int mode) {
		String xml = "<transfers><transfer><name>t" + mode + "</name><mode>" + mode + "</mode>"
				+ "<sourceType>sql</sourceType><sourceDbid>" + DbtTestSupport.getConn().getDftDBID() + "</sourceDbid>"
				+ "<sourceSql><![CDATA[SELECT ID,NAME,ACT FROM T_DBT_TS ORDER BY ID]]></sourceSql>"
				+ "<targetDbid>" + TARGET_DBID + "</targetDbid><targetTableName>T_DBT_TT</targetTableName>"
				+ "<targetActionExp><![CDATA[source.getFieldInt(\"ACT\")]]></targetActionExp>"
				+ "<fieldMaps>"
				+ "<fieldMap><targetFieldName>ID</targetFieldName><mode>1</mode><sourceFieldOrExp>ID</sourceFieldOrExp></fieldMap>"
				+ "<fieldMap><targetFieldName>NAME</targetFieldName><mode>2</mode>"
				+ "<sourceFieldOrExp><![CDATA[source.getFieldValue(\"NAME\")]]></sourceFieldOrExp></fieldMap>"
				+ "<fieldMap><targetFieldName>NOTE</targetFieldName><mode>3</mode><sourceFieldOrExp>'T'</sourceFieldOrExp></fieldMap>"
				+ "</fieldMaps></transfer></transfers>";
		List<TransferConfig> cfgs = TransferConfig.parseItByXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, cfgs.size());
		return cfgs.get(0);
	}

	private static TransferResult run(int mode) throws Exception {
		DbtTestSupport.exec("DELETE FROM T_DBT_TT",
				"INSERT INTO T_DBT_TT VALUES(1,'old1',NULL),(3,'old3',NULL),(9,'old9',NULL)");
		TransferContext ctx = new TransferContext(config(mode));
		((Runnable) GeneralTransferFlowCtl.getTransferFlowCtl(ctx)).run();
		return ctx.getTransferResult();
	}

	private static String target() {
		DBTableObject t = oper.getTableObjectBySQL(TARGET_DBID, "SELECT ID,NAME,NOTE FROM T_DBT_TT ORDER BY ID", null)
				.getTabobj();
		StringBuilder sb = new StringBuilder();
		t.reset();
		while (t.next()) {
			sb.append(sb.length() > 0 ? "," : "").append(t.getFieldValue("ID")).append(':')
					.append(t.getFieldValue("NAME")).append(':').append(t.getFieldValue("NOTE"));
		}
		return sb.toString();
	}

	private static String counts(TransferResult r) {
		return r.getInsertCnt() + "/" + r.getUpdateCnt() + "/" + r.getDeleteCnt() + "/" + r.getSkipCnt() + "/"
				+ r.getErrorCnt();
	}

	@Test
	public void transferModes() throws Exception {
		// 1 insert: the rows whose key exists fail one by one, the others go in
		TransferResult r = run(TransferConfig.TRANSFER_DB_INSERT);
		assertEquals("2/0/0/0/2", counts(r));
		assertEquals("1:old1:null,2:b:T,3:old3:null,4:d:T,9:old9:null", target());
		assertTrue(r.getEndTime() >= r.getStartTime() && r.getStartTime() > 0);

		assertEquals("2/2/0/0/0", counts(run(TransferConfig.TRANSFER_DB_INSERTORUPDATE)));
		assertEquals("1:a:T,2:b:T,3:c:T,4:d:T,9:old9:null", target());

		assertEquals("2/0/0/2/0", counts(run(TransferConfig.TRANSFER_DB_INSERTORSKIP)));
		assertEquals("1:old1:null,2:b:T,3:old3:null,4:d:T,9:old9:null", target());

		r = run(TransferConfig.TRANSFER_DB_REPLACE);
		assertEquals("4/0/0/0/0", counts(r));
		assertTrue(r.isTruncateTab());
		assertEquals("1:a:T,2:b:T,3:c:T,4:d:T", target());

		// 5: the expression gives 2 update, 1 insert, 3 delete, 4 skip
		r = run(TransferConfig.TRANSFER_DB_PROGCTL);
		assertEquals("1/1/1/1/0", counts(r));
		assertFalse(r.isTruncateTab());
		assertEquals("1:a:T,2:b:T,9:old9:null", target());
	}

	/** A config whose names hold '&' and '<' is written to XML and read back unchanged. */
	@Test
	public void configWithMarkupCharsReadsBack() {
		TransferConfig cfg = config(TransferConfig.TRANSFER_DB_INSERT);
		cfg.setTransferName("a&b<c");
		cfg.setTargetTableName("T&<");
		StringWriter sw = new StringWriter();
		TransferConfig.toXml(sw, Collections.singletonList(cfg));
		TransferConfig back = TransferConfig.parseItByXml(
				new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8))).get(0);
		assertEquals("a&b<c", back.getTransferName());
		assertEquals("T&<", back.getTargetTableName());
	}

	@Test
	public void doItRunsInBackground() throws Exception {
		DbtTestSupport.exec("DELETE FROM T_DBT_TT");
		TransferContext ctx = new TransferContext(config(TransferConfig.TRANSFER_DB_INSERT));
		GeneralTransferFlowCtl.getTransferFlowCtl(ctx).doIt();
		long deadline = System.currentTimeMillis() + 10000;
		while (ctx.getTransferResult().getEndTime() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals("4/0/0/0/0", counts(ctx.getTransferResult()));
	}
}
