/*
 * Picks the codec for a service method by its name and builds size-limited text descriptions of
 * request parameter objects for monitoring. The constructor fills the name-to-codec map once, and
 * loadFromStream and saveToStream only look up names in it. The static helpers first estimate a
 * buffer size, then write a description that covers at most the first getReqObjDescNum (5) entries
 * and notes the total when there are more.
 */
package com.syvalor.dboperate.service;

import com.syvalor.dboperate.SQLParamRecPage;
import com.syvalor.dboperate.dbtable.DBTableObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TransformUtil {
	private Map<String, AbstractTransform> map = new HashMap<String, AbstractTransform>();

	public TransformUtil() {
		map.put("querySQL", new DefaultTransform.QuerySQLTF());
		// This name shares the query codec, so both names use the same stream format.
		map.put("qrySQLNoCache", new DefaultTransform.QuerySQLTF()); 
		map.put("executeSQL", new DefaultTransform.ExecuteSQLTF());
		map.put("executeTabObj", new DefaultTransform.ExecuteTabObjTF());
		map.put("getSeqValue", new DefaultTransform.GetSeqValueTF());
	}

    private AbstractTransform getTransform(String methodName) {
		// A name that is not registered returns null, and the caller below then throws
		// NullPointerException.
		return map.get(methodName);
    }
	public Object loadFromStream(InputStream is,String  methodName,String invokerInfo) { 
		AbstractTransform transform=getTransform(methodName);
		return transform.loadFromStream(is,invokerInfo);
	}

	public void saveToStream(OutputStream os, String methodName,Object obj) { 
		AbstractTransform transform=getTransform(methodName);
		transform.saveToStream(os,obj);
	}

	
	/**
	 * 生成调用参数描述时最大的截取条目
	 */
	private static int getReqObjDescNum = 5;

	/**
	 * 估算一个参数对象的描述性字符串长度
	 * @param reqObj 待输出参数对象
	 * @return 描述性字符串的大概长度
	 */
	public static int guessReqObjectDescSize(Object reqObj) {
		// Starts at 60 and adds each entry's own guess plus 1 for its newline; e.g. three entries
		// guessing 100 each give 60 + 3 × 101 = 363.
		if (reqObj != null) {
			if (reqObj instanceof SQLParamRecPage[]) {
				SQLParamRecPage[] sps = (SQLParamRecPage[]) reqObj;
				int initSize = 60;
				for (int i = 0; i < sps.length && i < getReqObjDescNum; i++) {
					initSize += (sps[i].guessToStringSize() + 1);
				}
				return initSize;
			} else if (reqObj instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> lst = (ArrayList<Object>) reqObj;
				int initSize = 60;
				// Only the first 5 entries are counted, which matches the truncation in
				// getReqObjectDesc.
				for (int i = 0; i < lst.size() && i < getReqObjDescNum; i++) {
					Object obj = lst.get(i);
					if (obj instanceof SQLParamRecPage) {
						initSize += (((SQLParamRecPage) obj).guessToStringSize() + 1);
					} else if (obj instanceof DBTableObject) {
						initSize += (((DBTableObject) obj).guessToStringSize() + 1);
					} else {
						// Elements of an unrecognised type are counted as 40 characters each.
						initSize += 40;
					}
				}
				return initSize;
			} else if (reqObj instanceof Object[]) {
				// Plain arrays are not capped at 5 here; e.g. 2 elements give 40 × 2 + 40 = 120.
				return 40 * ((Object[]) reqObj).length + 40;
			} else {
				return 128;
			}
		}
		// A null object gets 30, enough for the fixed "is null" text.
		return 30;
	}

	/**
	 * 填充一个参数对象的描述性字符串
	 * @param reqObj 待输出参数对象
	 * @param sbf 待输出到的写输出对象
	 * @throws IOException 写输出出错时将抛出异常
	 */
	@SuppressWarnings("unchecked")
	public static void getReqObjectDesc(Object reqObj, Writer sbf)
			throws IOException {
		if (reqObj != null) {
			// Every branch wraps its output between "reqObj:" and "reqObjOver!", so entries can be
			// read back from a log.
			if (reqObj instanceof SQLParamRecPage[]) {
				SQLParamRecPage[] sps = (SQLParamRecPage[]) reqObj;
				sbf.append("reqObj:");
				for (int i = 0; i < sps.length && i < getReqObjDescNum; i++) {
					sbf.append("\n");
					sps[i].toString(sbf);
				}
				// With 7 entries, 5 are written and then reqObjCnt:7 is noted.
				if (sps.length > getReqObjDescNum) {
					sbf.append("\n......reqObjCnt:").append(
							String.valueOf(sps.length)).append(
							";other truncated......");
				}
				sbf.append("\nreqObjOver!");
			} else if (reqObj instanceof ArrayList<?>) {
				ArrayList<Object> lst = (ArrayList<Object>) reqObj;
				sbf.append("reqObj:");
				for (int i = 0; i < lst.size() && i < getReqObjDescNum; i++) {
					sbf.append("\n");
					Object obj = lst.get(i);
					if (obj instanceof SQLParamRecPage) {
						((SQLParamRecPage) obj).toString(sbf);
					} else if (obj instanceof DBTableObject) {
						((DBTableObject) obj).toString(sbf);
					} else {
						// Elements of other types fall back to String.valueOf.
						sbf.append(String.valueOf(lst.get(i)));
					}
				}
				if (lst.size() > getReqObjDescNum) {
					sbf.append("\n......reqObjCnt:").append(
							String.valueOf(lst.size())).append(
							";other truncated......");
				}
				sbf.append("\nreqObjOver!");
			} else if (reqObj instanceof Object[]) {
				sbf.append("reqObj:");
				Object[] reqParamArr = (Object[]) reqObj;
				for (int i = 0; i < reqParamArr.length && i < getReqObjDescNum; i++) {
					// Plain array elements are labelled with their index, e.g. [Index:0]:value.
					sbf.append("\n[Index:").append(String.valueOf(i)).append(
							"]:").append(String.valueOf(reqParamArr[i]));
				}
				if (reqParamArr.length > getReqObjDescNum) {
					sbf.append("\n......reqObjCnt:").append(
							String.valueOf(reqParamArr.length)).append(
							";other truncated......");
				}
				sbf.append("\nreqObjOver!");
			} else {
				sbf.append("reqObj:\n")
						.append(String.valueOf(reqObj)).append("\n")
						.append("reqObjOver!");
			}
		} else {
			sbf.append("reqObj:\nis null\nreqObjOver!");
		}
	}

	/**
	 * 获取一个参数对象的描述性字符串
	 * @param reqObj 待输出参数对象
	 * @return 描述性字符串
	 */
	public static String getReqObjectDesc(Object reqObj) {
		// The estimate is only the starting capacity, and the StringWriter still grows if the text
		// is longer.
		StringWriter sbf = new StringWriter(guessReqObjectDescSize(reqObj));
		try {
			TransformUtil.getReqObjectDesc(reqObj, sbf);
		} catch (IOException e) {
			// The catch only meets the checked signature and rethrows any IOException unchecked.
			throw new RuntimeException(e);
		}
		return sbf.toString();
	}
}
