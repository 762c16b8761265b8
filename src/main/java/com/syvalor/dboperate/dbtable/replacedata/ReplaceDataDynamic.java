/*
 * Replacement table that fills itself from the database: a key not yet cached is looked up, and
 * the result is cached even when it is null. setCfg must run before any lookup, since only it
 * builds singlePpst, the one-key query. get(key) queries one key at a time, while get(key, tabObj,
 * fieldIndex) gathers up to batchSize keys from the table's following rows and fetches them with
 * one IN query. Entries have no order, so the positional methods throw.
 */
package com.syvalor.dboperate.dbtable.replacedata;

import com.syvalor.dboperate.DBException;
import com.syvalor.dboperate.DBOper;
import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.DBTableObject;
import com.syvalor.util.obj.ObjFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.sql.RowSet;

//从数据库动态取替换值并缓存，cfg的值必须设置
//批量查询结果的列顺序：第一列为替换值，第二列为key值
public class ReplaceDataDynamic extends ReplaceData{
	private static final long serialVersionUID = 1L;
	/**
	 * Maps keys to replacement values. A key with a null value was looked up, found nothing, and
	 * still counts as cached.
	 */
	private Map<Object,String> map;
	private RDDynamicCfg cfg;
	private PreParamStatement singlePpst;
	public ReplaceDataDynamic(){
		this(10);
	}
	public ReplaceDataDynamic(int initSize){
		map=new HashMap<Object,String>(initSize);
	}
	@Override
	public void put(String key, String value) {
		map.put(key, value);		
	}
	@Override
	public void put(int index, String key, String value) {
		throw new UnsupportedOperationException("ReplaceDataDynamic没有次序的概念");		
	}
	@Override
	public int indexOf(String key) {		
		throw new UnsupportedOperationException("ReplaceDataDynamic没有次序的概念");
	}
	@Override
	public void remove(String key) {
		map.remove(key);		
	}
	@Override
	public String get(String key) {
		// Testing containsKey rather than checking for null stops keys with a null result from
		// being queried again.
		if(map.containsKey(key))
			return map.get(key);
		else{
			// singlePpst is reused on every call, so each miss rebinds its key parameter before
			// the query runs.
			singlePpst.setData(singlePpst.getTypeSize(), key);
			DBOper dbOper=(DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
			String stmp=dbOper.getFirstValueFromPreQuery(cfg.getDb(), 
					 singlePpst, false, "");				
			// The result is cached whatever it is, so each key costs at most one query.
			map.put(key, stmp);	
			return stmp;
		}
	}
	public String get(String key,DBTableObject tabObj,int fieldIndex) {
		if(map.containsKey(key))
			return map.get(key);
		else{
			//批量取数
			int batchSize=cfg.getBatchSize();
			int i=0;
			final HashSet<String> codeSet=new HashSet<String>(batchSize);
			// If the cursor is before the first row, -1 is kept so that moveTo returns it there.
			int pos=tabObj.getIndex();
			if(tabObj.beforeFirst())
				pos=-1;
			// The current row's value is taken first. The requested key must equal it; otherwise
			// the key is not in the batch, and the final map.get returns null without running a
			// query.
			codeSet.add(tabObj.getFieldValue(fieldIndex));
			// Collection stops at batchSize distinct values or at the last row. Duplicate values
			// do not add to the count, so more than batchSize rows may be read.
			while(codeSet.size()<batchSize && tabObj.next()){
				codeSet.add(tabObj.getFieldValue(fieldIndex));
			}
			// Restores the caller's cursor, so the caller's own loop over rows is not disturbed.
			tabObj.moveTo(pos);
			int type=cfg.getSqlType();
			final StringBuffer preSql=new StringBuffer(cfg.getPreSql().length()+8+batchSize*2);
			preSql.append(cfg.getPreSql()).append(" IN (");
			// The clone leaves the config's shared prefix statement unchanged. With prefix "SELECT
			// name, code FROM t WHERE code" and three keys, the text becomes "... WHERE code IN
			// (?,?,?)".
			final PreParamStatement batchPpst=(PreParamStatement) cfg.getPrefixPpst().clone();
			final Iterator<String> itr=codeSet.iterator();
			i=0;
			Object obj;
			// New parameters are numbered after those already in the prefix statement, and each is
			// bound with the config's sqlType.
			int paramCnt=batchPpst.getTypeSize()+1;
			while(itr.hasNext()){
				if(i>0)
					preSql.append(",");
				preSql.append("?");
				obj=itr.next();
				batchPpst.setTypeAndData(paramCnt++, type, obj);
				// Registering each key as null first keeps keys with no result row cached, so
				// neither get method queries them again.
				map.put(obj, null);//预先进行了登记
				i++;
			}
			preSql.append(")");
			batchPpst.setPreSql(preSql.toString());
			DBOper dbOper=(DBOper) ObjFactory.getInstance().getObjectByKey("DBOper");
			RowSet rs=dbOper.executeAllPreQuery(cfg.getDb(), batchPpst);
			try{
				while(rs.next()){
					// Column 2 is taken as the key and column 1 as the value, the reverse of the
					// order the static factories read.
					map.put(rs.getString(2), rs.getString(1));
				}
			}catch(SQLException e){
				throw new DBException(e);
			}
			return map.get(key);			
		}
	}
	@Override
	public int size() {
		return map.size();
	}
	@Override
	public String getKey(int index) {
		throw new UnsupportedOperationException("ReplaceDataDynamic没有次序的概念");		
	}
	@Override
	public String get(int index) {
		throw new UnsupportedOperationException("ReplaceDataDynamic没有次序的概念");
	}
	@Override
	public void setKey(int index, String str) {
		throw new UnsupportedOperationException("ReplaceDataDynamic没有次序的概念");		
	}
	@Override
	public void setValue(int index, String str) {
		throw new UnsupportedOperationException("ReplaceDataDynamic没有次序的概念");		
	}
	
	@Override
	public String toString() {
		String s="ReplaceDataDynamic:\n";
		Object obj;
		for(Iterator<Object> itr=map.keySet().iterator();itr.hasNext();){
			obj=itr.next();
			s+="key:"+obj+"\tvalue:"+map.get(obj)+"\n";
		}
		return s;
	}
	public RDDynamicCfg getCfg() {
		return cfg;
	}
	/**
	 * The config's prefixPpst must already be set. With prefix "SELECT name FROM t WHERE code",
	 * the single-key statement becomes "... code=?", and its new parameter is typed with sqlType.
	 */
	public void setCfg(RDDynamicCfg cfg) {
		this.cfg = cfg;
		singlePpst=(PreParamStatement) this.cfg.getPrefixPpst().clone();
		singlePpst.setPreSql(singlePpst.getPreSql()+"=?");
		singlePpst.setType(singlePpst.getTypeSize()+1, this.cfg.getSqlType());
	}
}
