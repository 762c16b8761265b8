/*
 * Holds one SQL statement with its parameter type codes and one or more rows of parameter values.
 * The rows are for batch execution, and a result of the last run can be kept alongside them. Types
 * and values are set by 1-based index and must be filled in order. insertNext starts a new row
 * only after the current row has received data. oneDataList is always the row being filled, and
 * once dataList exists it is also the last element of that list. toString and getExecuteLogString
 * turn this state into log text, listing at most 1000 rows. The clone variants copy the lists to
 * different depths.
 */
package com.syvalor.dboperate;

import com.syvalor.util.CommonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PreParamStatement implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;
	protected String invokerInfo;
	protected String preSql;
	/**
	 * -1 means the parameter count is not fixed and grows as types or values are added; 0 (set by
	 * newInstance(String)) makes every index-based setter throw, because any index above 0 is out
	 * of range.
	 */
	protected int paramCnt = -1;
	/**
	 * JDBC type codes from java.sql.Types; element i describes parameter i+1.
	 */
	protected ArrayList<Integer> typeList;
	/**
	 * The row currently being filled. When dataList is non-null, this same list object is
	 * dataList's last element, so writes here change that row in place.
	 */
	protected ArrayList<Object> oneDataList;
	
	//当前行是否已经有数据很重要，如果当前行已经有数据了再来插入新的数据，就生成新行，否则直接往当前行设置数据
	protected boolean currRowHasData = false;

	/**
	 * Null while there is only a single row; created once a second row is needed or a batch size
	 * above 1 is given.
	 */
	protected ArrayList<ArrayList<Object>> dataList;

	protected boolean storeProcedure = false;

	protected int isolationLevel = 0;
	
	protected boolean logSql = true;
	
	//查询超时和更新超时
	protected int timeout = 0;
	
	//对于blob字段读成String时，字符集
	protected String blobAsStringCharSet = null;

	/**
	 * Initial list capacity used when paramCnt is -1 and no better size is known.
	 */
	protected static final int INIT_SIZE = 5;
	
	//如果不是批量执行，有可能存在执行结果
	protected ExeSqlResult sqlResult;
	public PreParamStatement() {
	}

	public PreParamStatement(String preSql) {
		this.preSql = preSql;
	}

	/**
	 * The type and value lists are only allocated for a positive count; with 0 or less they stay
	 * null until a setter creates them lazily.
	 */
	public PreParamStatement(String preSql, int parameterCnt) {
		this.preSql = preSql;
		paramCnt = parameterCnt;
		if (paramCnt > 0) {
			typeList = new ArrayList<Integer>(paramCnt);
			oneDataList = new ArrayList<Object>(paramCnt);
		}
	}

	/**
	 * 批量执行的一系列状态的保存
	 * @param preSql
	 * @param parameterCnt 参数个数
	 * @param rowSize 行数
	 */
	public PreParamStatement(String preSql, int parameterCnt, int rowSize) {
		this(preSql, parameterCnt);
		// The first row of dataList is the very list object oneDataList, so values set before any
		// insertNext call land in row 0.
		if (rowSize > 1) {
			if (parameterCnt < 1) {
				throw new IllegalArgumentException("parameterCnt must be >0 when rowSize>1");
			}
			dataList = new ArrayList<ArrayList<Object>>(rowSize);
			dataList.add(oneDataList);
		}
	}

	/**
	 * Only switches to multi-row storage when size exceeds 1. The existing current row becomes row
	 * 0, so no values already set are lost.
	 */
	public void setCapSize(int size) {
		if (dataList == null) {
			if (size > 1) {
				dataList = new ArrayList<ArrayList<Object>>(size);
				checkTypeAndOneDataList(paramCnt != -1 ? paramCnt:PreParamStatement.INIT_SIZE);
				dataList.add(oneDataList);
			}
		} else {
			dataList.ensureCapacity(size);
		}
	}

	/**
	 * Creates whichever list is still null. The row list is sized from typeList.size(), which is 0
	 * when typeList was just created here.
	 */
	private void checkTypeAndOneDataList(int initSize) {
		if(typeList==null){
			typeList = new ArrayList<Integer>(initSize);
		}
		if(oneDataList==null){
			oneDataList = new ArrayList<Object>(typeList.size());
		}
	}

	/**
	 * Replaces every type code at once. The array length must match a fixed paramCnt, but any
	 * length is accepted while the count is -1.
	 */
	public void setTypes(int[] ts) {
		if (paramCnt != -1 && ts.length != paramCnt) {
			throw new IllegalArgumentException("传入的参数数组个数跟当前个数不等:" + ts.length + ";"
							+ paramCnt);
		}
		checkTypeAndOneDataList(ts.length);
		
		typeList.clear();
		for (int i = 0; i < ts.length; i++) {
			typeList.add(new Integer(ts[i]));
		}
	}

	public void setType(int index, int type) {
		if (index <= 0 || (paramCnt != -1 && index > paramCnt)) {
			throw new IllegalArgumentException("传入的索引:"+index+";超出范围:1-" + paramCnt);
		}
		index--;
		checkTypeAndOneDataList(paramCnt != -1 ? paramCnt:PreParamStatement.INIT_SIZE);
		// Types must be added without gaps: with 2 types set, index 3 appends, index 1 or 2
		// overwrites, and index 4 throws.
		if (index > typeList.size()) {
			throw new IllegalArgumentException("必须按顺序添加");
		} else if (index == typeList.size()) {
			typeList.add(new Integer(type));
		} else {
			typeList.set(index, new Integer(type));
		}
	}

	/**
	 * A null list and an empty list both count as all-null.
	 */
	protected boolean isAllNull(ArrayList<?> objs) {
		if (objs != null) {
			for (int i = 0; i < objs.size(); i++) {
				if (objs.get(i) != null) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing if the current row is still empty, so repeated calls never create empty rows.
	 * The first real split moves the existing row into a new dataList before appending a fresh
	 * current row.
	 */
	public void insertNext() {
		checkTypeAndOneDataList(paramCnt != -1 ? paramCnt:PreParamStatement.INIT_SIZE);
		if (currRowHasData) {
			if (dataList == null) {
				dataList = new ArrayList<ArrayList<Object>>();
				dataList.add(oneDataList);
			}
			oneDataList = new ArrayList<Object>(typeList.size());
			currRowHasData = false;
			dataList.add(oneDataList);
		}
	}

	public void insertNext(Object[] objs) {
		if (paramCnt != -1 && paramCnt != objs.length) {
			throw new IllegalArgumentException("传入的参数数组个数跟当前个数不等:" + objs.length + ";" + paramCnt);
		}
		checkTypeAndOneDataList(paramCnt != -1 ? paramCnt:PreParamStatement.INIT_SIZE);
		if (currRowHasData) {
			if (dataList == null) {
				dataList = new ArrayList<ArrayList<Object>>();
				dataList.add(oneDataList);
			}
			oneDataList = new ArrayList<Object>(typeList.size());
			dataList.add(oneDataList);
		} else {
			// An empty current row is reused and cleared, so the values below replace anything
			// left in it rather than starting another row.
			oneDataList.clear();
		}
		for (int i = 0; i < objs.length; i++) {
			oneDataList.add(objs[i]);
		}
		currRowHasData = true;
	}

	/**
	 * Overwrites the current row in place and never starts a new one; use insertNext(Object[]) to
	 * append a row.
	 */
	public void setDatas(Object[] objs) {
		if (paramCnt != -1 && paramCnt != objs.length) {
			throw new IllegalArgumentException("传入的参数数组个数跟当前个数不等:" + objs.length + ";" + paramCnt);
		}
		checkTypeAndOneDataList(objs.length);
		oneDataList.clear();
		for (int i = 0; i < objs.length; i++) {
			oneDataList.add(objs[i]);
		}
		currRowHasData = true;
	}

	public void setData(int index, Object obj) {
		if (index <= 0 || (paramCnt != -1 && index > paramCnt)) {
			throw new IllegalArgumentException("传入的索引:"+index+";超出范围:1-" + paramCnt);
		}
		index--;
		checkTypeAndOneDataList(paramCnt != -1 ? paramCnt:PreParamStatement.INIT_SIZE);
		// Same ordering rule as setType: a value may overwrite an existing slot or append right
		// after the last one, but never skip ahead.
		if (index > oneDataList.size()) {
			throw new IllegalArgumentException("必须按顺序添加");
		} else if (index == oneDataList.size()) {
			oneDataList.add(obj);
		} else {
			oneDataList.set(index, obj);
		}
		currRowHasData = true;
	}

	/**
	 * Maps the value's class to a java.sql.Types code. For null or any unlisted class, only the
	 * value is stored and the type at that index is left as it was. If no type was ever set there,
	 * setData can run ahead of typeList.
	 */
	public void setDataAndGuessType(int index, Object obj) {
		int type = 0;
		if (obj instanceof String) {
			type = Types.VARCHAR;
		} else if (obj instanceof Long) {
			type = Types.BIGINT;
		} else if (obj instanceof Integer) {
			type = Types.INTEGER;
		} else if (obj instanceof Date) {
			type = Types.DATE;
		} else if (obj instanceof Time) {
			type = Types.TIME;
		} else if (obj instanceof Timestamp) {
			type = Types.TIMESTAMP;
		} else if (obj instanceof BigDecimal) {
			type = Types.DECIMAL;
		} else if (obj instanceof Short) {
			type = Types.SMALLINT;
		} else if (obj instanceof Boolean) {
			type = Types.BIT;
		} else if (obj instanceof Double) {
			type = Types.DOUBLE;
		}
		if (type != 0) {
			setTypeAndData(index, type, obj);
		} else {
			setData(index, obj);
		}

	}

	/**
	 * The type is set before the value, so a bad index is rejected by setType before any data
	 * changes.
	 */
	public void setTypeAndData(int index, int type, Object obj) {
		setType(index, type);
		setData(index, obj);

	}
	
	private void getParamTypeDesp(Writer sbf) throws IOException {
		int typeSize = getTypeSize();
		for (int i = 0; i < typeSize; i++) {
			if (i > 0) {
				sbf.append("\t");
			}
			sbf.append(String.valueOf(typeList.get(i)));
		}
	}
	
	private void getParamValueDesp(int index, Writer sbf) throws IOException {
		ArrayList<Object> objtmp = getRowData(index);
		for (int i = 0; i < objtmp.size(); i++) {
			if (i > 0) {
				sbf.append("\t");
			}
			Object objParam = objtmp.get(i);
			// Calendar values go through CommonUtil.getDateTimeString; everything else goes
			// through String.valueOf, so null prints as "null".
			if(objParam instanceof Calendar){
				sbf.append(CommonUtil.getDateTimeString((Calendar)objParam, true));
			}else{
				sbf.append(String.valueOf(objParam));	
			}
		}
	}
	
	private void getParamDesp(Writer sbf,int index) throws IOException{
		if (typeList != null) {
			sbf.append("parameterType:");
			getParamTypeDesp(sbf);

			sbf.append("\nparameterValue:");
			getParamValueDesp(index,sbf);
		}
		
	}
	
	/**
	 * 猜测最终写到writer中的字符个数，第一次根据size去动态扩展一次，后面就不需要扩展了
	 * @return
	 */
	public int guessToStringSize(){
		// Presizes the StringWriter at 15 characters per parameter for the type line plus each
		// row, with rows capped at 1000 as in toString. For example, a 50-character SQL with 3
		// types and 2 rows gives 50 + 3*3*15 = 185.
		int rowSize;
		if ((rowSize = getRowSize()) > 1000) {
			rowSize = 1000;
		}
		int typeSize = getTypeSize();
		return preSql.length() + typeSize * (rowSize+1) * 15;
	}
	
	/**
	 * 如果子类有其它要填写的信息，则实现该方法
	 * @param sbf
	 */
	protected void fillOtherInfo(Writer sbf) {
	}
	
	/**
	 * Writes the invoker info, a label taken from the kind of sqlResult, a stored-procedure
	 * marker, the SQL, the types and the rows, then subclass extras and the result. IOException
	 * from the writer is rethrown as DBException.
	 */
	public void toString(Writer sbf) {
		try {
			if(invokerInfo!=null){
				sbf.append(invokerInfo).append(' ');
			}
			if(sqlResult!=null){
				if(sqlResult instanceof ExeSqlResult.QuerySqlResult){
					sbf.append("query sql:");
				}else if(sqlResult instanceof ExeSqlResult.UpdSqlResult){
					sbf.append("execute sql:");
				}
			}
			if (storeProcedure) {
				sbf.append("[storeProcedure]");
			}

			sbf.append(preSql);
			if (typeList != null) {
				sbf.append("\nparameterType:");
				getParamTypeDesp(sbf);

				int rowSize =getRowSize();
				sbf.append("\nparameterValue[").append(String.valueOf(rowSize)).append("]:");
				int finalOutRow;
				// With 1500 rows, 1000 are printed, followed by a note that the remaining 500 were
				// truncated.
				if( rowSize<=1000){
					finalOutRow = rowSize;
				}else{
					finalOutRow = 1000;
				}
				for (int j = 0; j < finalOutRow; j++) {
					
					if(j>0){
						sbf.append("\n");
					}
					getParamValueDesp(j, sbf);
				}
				if( finalOutRow < rowSize){
					sbf.append("\n......rest[").append(String.valueOf(rowSize - finalOutRow)).append("] truncated......");
				}
			}
			fillOtherInfo(sbf);
			if(sqlResult!=null){
				sbf.append(";\n");
				sqlResult.toString(sbf);
			}
		} catch (IOException e) {
			throw new DBException(e);
		}
	}

	@Override
	public String toString() {
		StringWriter sbf = new StringWriter(guessToStringSize());
		toString(sbf);
		return sbf.toString();
	}

	public int getTypeSize() {
		if (paramCnt != -1 && paramCnt > 0) {
			// With a fixed positive count, this throws until every type has been set, so toString
			// and the log methods fail on a half-configured statement.
			if (typeList.size() != paramCnt) {
				throw new RuntimeException("参数类型还没有设置好！");
			}
		}
		if(typeList!=null){
			return typeList.size();
		}else{
			return 0;
		}
	}

	public int getType(int index) {
		return typeList.get(index).intValue();
	}

	public void setPreSql(String preSql) {
		this.preSql = preSql;
	}

	public String getPreSql() {
		return preSql;
	}

	/**
	 * Without dataList there is one row only if data was set. With dataList, a trailing empty row
	 * opened by insertNext is not counted: for example, 3 lists with an empty last one gives 2.
	 */
	public int getRowSize() {
		if (dataList == null) {
			if(currRowHasData){
				return 1;
			}else{
				return 0;
			}
		}else{
			int rowSize =dataList.size(); 
			//当前行有数据时候，返回的是最后一行的行号，没有数据的时候返回的是最后一行的前一行
			
			//当前行没有数据需要前移一行
			if(!currRowHasData){
				rowSize--;
			}
			return rowSize;
		}
		
	}

	/**
	 * Row 0 works in both storage modes. Any other index reads from dataList.
	 */
	public ArrayList<Object> getRowData(int index) {
		if (index == 0) {
			if (dataList == null) {
				return oneDataList;
			}
			return dataList.get(0);
		} else {
			return dataList.get(index);
		}
	}

	public static PreParamStatement newInstance(String sql) {
		PreParamStatement ppst = new PreParamStatement(sql);
		ppst.paramCnt = 0;
		return ppst;
	}


	public static PreParamStatement newInstance(String sql, PreParam[] pps) {
		// A null array is treated as zero parameters.
		int paramCnt = pps != null ? pps.length : 0;
		PreParamStatement ppst = new PreParamStatement(sql, paramCnt);
		for (int i = 0; i < paramCnt; i++) {
			ppst.setTypeAndData(i + 1, pps[i].getType(), pps[i].getObj());
		}
		return ppst;
	}
	public static PreParamStatement newInstance(String sql, List<PreParam> preParamList) {
		if (preParamList == null) {
			return newInstance(sql);
		}
		PreParamStatement ppst = new PreParamStatement(sql, preParamList.size());
		for (int i = 0; i < preParamList.size(); i++) {
			PreParam pp = preParamList.get(i);
			ppst.setTypeAndData(i + 1, pp.getType(), pp.getObj());
		}
		return ppst;
	}

	/**
	 * 有多组参数配置,相当于JDBC的addBatch
	 * @param sql
	 * @param preParamArrList 
	 * @return PreParamStatement
	 */
	public static PreParamStatement newInstanceWithRows(String sql, List<PreParam[]> preParamArrList) {
		if (preParamArrList == null || preParamArrList.size() == 0) {
			return newInstance(sql);
		}
		// The first row's length fixes the parameter count and its type codes are the only ones
		// used. A later row longer than the first makes setData throw.
		PreParam[] pps = preParamArrList.get(0);

		PreParamStatement ppst = new PreParamStatement(sql, pps.length,
				preParamArrList.size());
		for (int i = 0; i < preParamArrList.size(); i++) {
			pps = preParamArrList.get(i);
			// On the first pass the current row is still empty, so insertNext does nothing and row
			// 0 is filled. Each later pass opens a new row.
			ppst.insertNext();
			for (int j = 0; j < pps.length; j++) {
				if (i == 0) {
					ppst.setType(j + 1, pps[j].getType());
				}
				ppst.setData(j + 1, pps[j].getObj());
			}

		}
		return ppst;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public int getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public boolean isLogSql() {
		return logSql;
	}

	public void setLogSql(boolean logSql) {
		this.logSql = logSql;
	}

	/**
	 * Object.clone copies every field, so sqlResult, invokerInfo and other references remain
	 * shared with the source. Only the lists handled below are duplicated.
	 */
	@Override
	public Object clone() {
		PreParamStatement ppst;
		try {
			ppst = (PreParamStatement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		// Only the outer lists are copied. The row lists inside dataList remain the same objects
		// as in the source, except the current row, which is replaced by the copied oneDataList.
		if (ppst.dataList != null) {
			ppst.dataList = new ArrayList<ArrayList<Object>>(ppst.dataList);
		}
		if (ppst.oneDataList != null) {
			ppst.oneDataList = new ArrayList<Object>(ppst.oneDataList);
			if (ppst.dataList != null) {
				ppst.dataList.set(ppst.dataList.size() - 1, ppst.oneDataList);
			}
		}
		if (ppst.typeList != null) {
			ppst.typeList = new ArrayList<Integer>(ppst.typeList);
		}
		ppst.paramCnt = -1;// 客户端改参数，拿到的引用也应该更改参数个数，设置成-1表示以后动态算
		return ppst;
	}

	/**
	 * Returns this object unchanged if it is already a page statement. Otherwise it copies the
	 * lists to the same depth as clone. invokerInfo, blobAsStringCharSet and sqlResult are not
	 * carried over, and paramCnt is reset to -1.
	 */
	PagePreParamStatement toPagePpst() {

		if (this instanceof PagePreParamStatement) {
			return (PagePreParamStatement) this;
		} else {
			PagePreParamStatement pagePpst = new PagePreParamStatement();
			pagePpst.currRowHasData = currRowHasData;
			pagePpst.isolationLevel = isolationLevel;
			pagePpst.logSql = logSql;
			pagePpst.preSql = preSql;
			pagePpst.storeProcedure = storeProcedure;
			pagePpst.timeout = timeout;
			
			pagePpst.paramCnt = -1;

			if (dataList != null) {
				pagePpst.dataList = new ArrayList<ArrayList<Object>>(dataList);
			}
			if (oneDataList != null) {
				pagePpst.oneDataList = new ArrayList<Object>(oneDataList);
				if (pagePpst.dataList != null) {
					pagePpst.dataList.set(pagePpst.dataList.size() - 1, pagePpst.oneDataList);
				}
			}

			if (typeList != null) {
				pagePpst.typeList = new ArrayList<Integer>(typeList);
			}

			pagePpst.setOrigSql(preSql);
			return pagePpst;
		}
	}

	/**
	 * All lists stay shared with the source, so adding rows or changing types through either
	 * object affects both.
	 */
	public PreParamStatement shallowClone() {
		try {
			return (PreParamStatement) super.clone();
		} catch (CloneNotSupportedException e) {
			
			throw new RuntimeException(e);
		}
	}

	public boolean isStoreProcedure() {
		return storeProcedure;
	}

	public void setStoreProcedure(boolean storeProcedure) {
		this.storeProcedure = storeProcedure;
	}
	
	public int getExeCost(){
		return sqlResult.exeCost;
	}
	
	public int getFetchCost(){
		// These result accessors throw DBException when sqlResult is absent or of the other kind.
		if(sqlResult instanceof ExeSqlResult.QuerySqlResult){
			return ((ExeSqlResult.QuerySqlResult)sqlResult).fetchCost;
		}else{
			throw new DBException("没有查询结果的相关信息");
		}
	}
	public int[] getEditCntArr(){
		if(sqlResult instanceof ExeSqlResult.UpdSqlResult){
			return ((ExeSqlResult.UpdSqlResult)sqlResult).editCntArr;
		}else{
			throw new DBException("没有查询结果的相关信息");
		}
		
	}
	/**
	 * 返回查询结果的数量
	 * @return
	 */
	public int getFetchRecCnt(){
		if(sqlResult instanceof ExeSqlResult.QuerySqlResult){
			return ((ExeSqlResult.QuerySqlResult)sqlResult).fetchRecCnt;
		}else{
			throw new DBException("没有查询结果的相关信息");
		}
	}
	/**
	 * execute阶段输出的信息
	 * 
	 * @param rowIndex
	 * @return
	 */
	public String getExecuteLogString(int rowIndex) {
		// Row 0 prints its parameters only when types exist, while any other row always prints
		// them. The cost and row count that follow come from the update result, so this needs an
		// UpdSqlResult holding at least rowIndex+1 entries.
		StringWriter sbf = new StringWriter(preSql.length() + 80);
		if (invokerInfo != null) {
			sbf.append(invokerInfo).append(' ');
		}

		sbf.append("execute sql:").append(preSql);
		try {
			if (rowIndex == 0) {
				if (getTypeSize() > 0) {
					sbf.append("\n(").append(String.valueOf(rowIndex)).append(")");
					getParamDesp(sbf,rowIndex);
				}
			} else {
				sbf.append( "\n(").append(String.valueOf(rowIndex)).append(")");
				getParamDesp(sbf,rowIndex);
			}
		} catch (IOException e) {
			throw new DBException(e);
		}

		int[] updCostArr = getUpdCostArr();
		int[] editCntArr = getEditCntArr();
		//返回值只针对DML（增删改），delete和insert的影响行主要是真实影响行，update返回的是影响表中的行数（包括本不需要修改本来值也一样的情况），由于查询不能影响行只返回cost
		sbf.append(";\ncost:").append(String.valueOf(updCostArr[rowIndex])).append(";DML row count:").append(String.valueOf(editCntArr[rowIndex]));

		return sbf.toString();
	}
	
	public int[] getUpdCostArr(){
		if(sqlResult instanceof ExeSqlResult.UpdSqlResult){
			return ((ExeSqlResult.UpdSqlResult)sqlResult).updCostArr;
		}else{
			throw new DBException("没有查询结果的相关信息");
		}
	}

	public ExeSqlResult getSqlResult() {
		return sqlResult;
	}

	public void setSqlResult(ExeSqlResult sqlResult) {
		this.sqlResult = sqlResult;
	}

	public String getBlobAsStringCharSet() {
		return blobAsStringCharSet;
	}
	/**
	 * 对于blob字段读成String时，字符集
	 * @param blobAsStringCharSet
	 */
	public void setBlobAsStringCharSet(String blobAsStringCharSet) {
		this.blobAsStringCharSet = blobAsStringCharSet;
	}

	public String getInvokerInfo() {
		return invokerInfo;
	}

	public void setInvokerInfo(String invokerInfo) {
		this.invokerInfo = invokerInfo;
	}

}
