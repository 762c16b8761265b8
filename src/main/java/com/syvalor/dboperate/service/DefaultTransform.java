/*
 * Holds the per-method codecs that turn a request byte stream into parameter objects and turn a
 * result back into bytes, always in the GBK charset. Each nested class pairs a loader with a
 * writer. Loaders stamp every parsed statement or table object with invokerInfo, the caller's
 * position tag. Writers emit either a count or a -1 sentinel before the data, then an end sign.
 */
package com.syvalor.dboperate.service;

import com.syvalor.dboperate.SQLParamRecPage;
import com.syvalor.dboperate.dbtable.DBTabAndPageInfo;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.dboperate.dbtable.DBTableObject_MultiKey;
import com.syvalor.util.stream.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;

public class DefaultTransform {

	public static class QuerySQLTF extends AbstractTransform {

		@Override
		public Object loadFromStream(InputStream is, String invokerInfo) {
			SQLParamRecPage srp[] = SQLParamRecPage.loadFromStream(is,
					DbServiceBiz.CHARSET);
			// Each parsed statement's getPpst receives the call-site tag, so its later description
			// can name where it came from.
			for (SQLParamRecPage srp1 : srp) {
				srp1.getPpst().setInvokerInfo(invokerInfo);
			}
			return srp;
		}

		@Override
		public void saveToStream(OutputStream os, Object obj) {
			// A DBTableAndPageInfo array is written whole by its own serializer; a ResultSet array
			// is framed here.
			if (obj instanceof DBTabAndPageInfo[]) {
				DBTabAndPageInfo[] tabs = (DBTabAndPageInfo[]) obj;

				DBTabAndPageInfo.saveToStream(tabs, os, DbServiceBiz.CHARSET);
			} else if (obj instanceof ResultSet[]) {
				ResultSet rss[] = (ResultSet[]) obj;

				// The count goes first so the reader knows how many tables follow, e.g. two result
				// sets write 2, table, table, end sign.
				StreamUtil.writeInteger(os, rss.length);
				for (int i = 0; i < rss.length; i++) {
					DBTableObject.writeToStream(rss[i], os, DbServiceBiz.CHARSET, 0);
				}
				StreamUtil.writeEndSign(os);
			} else {
				// Any other result type is rejected with its class name.
				throw new RuntimeException("unsupported obj:"
						+ obj.getClass().getName());
			}
		}
	}

	public static class ExecuteSQLTF extends AbstractTransform {

		@Override
		public Object loadFromStream(InputStream is, String invokerInfo) {
			SQLParamRecPage srp[] = SQLParamRecPage.loadFromStream(is,
					DbServiceBiz.CHARSET);
			for (SQLParamRecPage srp1 : srp) {
				srp1.getPpst().setInvokerInfo(invokerInfo);
			}
			return srp;
		}

		@Override
		public void saveToStream(OutputStream os, Object obj) {
			// The result must be an int array; e.g. {1, 0} is written as 2, 1, 0, then the end
			// sign.
			int num[] = (int[]) obj;
			StreamUtil.writeInteger(os, num.length);
			for (int i = 0; i < num.length; i++) {
				StreamUtil.writeInteger(os, num[i]);
			}
			StreamUtil.writeEndSign(os);
		}
	}

	public static class ExecuteTabObjTF extends AbstractTransform {

		@Override
		public Object loadFromStream(InputStream is, String invokerInfo) {
			// The list can mix table objects and SQL statements, and each kind gets the tag
			// through its own setter.
			ArrayList<?> tabObjList = DBTableObject.loadTabOrSqlFromStream(is,
					DbServiceBiz.CHARSET);
			for (int i = 0; i < tabObjList.size(); i++) {
				Object obj = tabObjList.get(i);
				if (obj instanceof DBTableObject) {
					DBTableObject tabObj = (DBTableObject) obj;
					tabObj.setInvokerInfo(invokerInfo);
				} else if (obj instanceof SQLParamRecPage) {
					SQLParamRecPage srp = (SQLParamRecPage) obj;
					srp.getPpst().setInvokerInfo(invokerInfo);
				}
			}
			return tabObjList;
		}

		@Override
		public void saveToStream(OutputStream os, Object obj) {
			ArrayList<?> arrList = (ArrayList<?>) obj;
			for (int i = 0; i < arrList.size(); i++) {
				if (arrList.get(i) instanceof DBTableObject) {
					DBTableObject tabObj = (DBTableObject) arrList.get(i);
					// Multi-key table objects are skipped and write nothing back.
					if (tabObj instanceof DBTableObject_MultiKey)
						continue;
					// The row cursor is rewound before walking every row.
					tabObj.reset();
					while (tabObj.next()) {
						// Only rows marked for insert that have a key field report back: the list
						// position, the row index and the key value as a long; a key value that is
						// not a number makes Long.parseLong throw NumberFormatException.
						if (tabObj.getKeyField() != null && tabObj.getWillDo() == DBTableObject.TABINSERTDO) {
							StreamUtil.writeInteger(os, i);
							StreamUtil.writeInteger(os, tabObj.getIndex());
							StreamUtil.writeLong(os, Long.parseLong(tabObj
									.getKeyFieldValue()));
						}
					}
				}
			}
			// No count is written up front, so -1 marks the end of the triples.
			StreamUtil.writeInteger(os, -1);
			StreamUtil.writeEndSign(os);
		}
	}

	public static class GetSeqValueTF extends AbstractTransform {

		@Override
		public Object loadFromStream(InputStream is, String invokerInfo) {
			// Reads a string, then an integer, in that order, and then checks for the end sign.
			Object seqParamArr[] = new Object[2];
			seqParamArr[0] = StreamUtil.readString(is, DbServiceBiz.CHARSET,
					false);
			seqParamArr[1] = new Integer(StreamUtil.readInteger(is));
			StreamUtil.checkEndSign(is);
			return seqParamArr;
		}

		@Override
		public void saveToStream(OutputStream os, Object obj) {
			// The long array is written as its length followed by each value.
			long seqvals[] = (long[]) obj;
			StreamUtil.writeInteger(os, seqvals.length);
			for (int i = 0; i < seqvals.length; i++) {
				StreamUtil.writeLong(os, seqvals[i]);
			}
			StreamUtil.writeEndSign(os);
		}
	}
}
