/*
 * Configuration for data that is looked up on demand. It holds the query prefix as a
 * PreParamStatement, the SQL type bound to looked-up keys, and the batch size. makeIt hands this
 * configuration to a fresh ReplaceDataDynamic, which derives its single-key and batch queries from
 * these settings.
 */
package com.syvalor.dboperate.dbtable.replacedata;

import com.syvalor.dboperate.PreParamStatement;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

//动态替换数据的配置，每次makeIt生成一个新的ReplaceDataDynamic
public class RDDynamicCfg extends RDCfg{
	private static final long serialVersionUID = 1L;
	public RDDynamicCfg(){
		super();
	}
	private PreParamStatement prefixPpst;
	//sql的参数类型
	private int sqlType;
	//批量获取值的size
	private int batchSize=40;	
	

	public PreParamStatement getPrefixPpst() {
		return prefixPpst;
	}
	public void setPrefixPpst(PreParamStatement prefixPpst) {
		this.prefixPpst = prefixPpst;
	}
	public void setPreSql(String preSql){		
		prefixPpst=new PreParamStatement(preSql);
	}	
	/**
	 * prefixPpst stays null until setPreSql or setPrefixPpst runs, and this call needs it set.
	 */
	public String getPreSql(){
		return prefixPpst.getPreSql();
	}
	
	//产生一个连续替换的对象
	@Override
	public ReplaceData makeIt() {
		// Each call yields a new object with its own empty cache. setCfg reads prefixPpst and
		// sqlType at once, so both must be set before makeIt.
		final ReplaceDataDynamic rd=new ReplaceDataDynamic();
		rd.setCfg(this);
		return rd;
	}
	@Override
	public String toString() {
		String s="ReplaceDataDynamicCfg:\n";
		s+="prefixPpst:"+prefixPpst+"\n";
		s+="sqlType:"+TabFieldDef.SQLType2Str(sqlType)+"\n";
		s+="\n";
		return s;
	}
	public int getSqlType() {
		return sqlType;
	}
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}
	public int getBatchSize() {
		return batchSize;
	}
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

}
