/*
 * Configuration whose data comes from running a SQL text whose first result column becomes the key
 * and whose second becomes the value. With no parameters, makeIt runs the text directly. With
 * parameters, parseParamRDCfg turns a comma-separated value string into typed PreParams and
 * returns an RDPreSQLCfgParam, whose makeIt runs the query with them. Each run produces a new
 * ReplaceDataStatic.
 */
package com.syvalor.dboperate.dbtable.replacedata;

import com.syvalor.dboperate.PreParam;
import com.syvalor.dboperate.dbtable.field.TabFieldDef;

import java.io.Serializable;

//带参数的动态生成ReplaceData对象
//参数之间用逗号(,)隔开，每次makeIt生成一个新的替换对象
public class RDPreSQLCfg extends RDCfg{
   /* 一般来说，如果该类中的属性有修改，才需要修改
    此serialVersionUID值。但是如果这个类的父类的属性
    修改了，该serialVersionUID值则无需更改。*/
	private static final long serialVersionUID = 1L;
	private String preSql;
	//参数的个数
	private int paramCnt;
	/**
	 * SQL type for each parameter by position. It needs at least paramCnt entries, because
	 * parseParamRDCfg and toString index it up to that count.
	 */
	private int[]paramType;
	
	/**
	 * Binds this config to one set of parsed parameter values; parseParamRDCfg gives it the db of
	 * the config it comes from.
	 */
	public static class RDPreSQLCfgParam extends RDCfg{
	   /* 一般来说，如果该类中的属性有修改，才需要修改
	    此serialVersionUID值。但是如果这个类的父类的属性
	    修改了，该serialVersionUID值则无需更改。*/
		private static final long serialVersionUID = 1L;
		/**
		 * This is a reference to the parent config, so later changes to the parent's preSql or
		 * paramCnt affect what this object's makeIt runs.
		 */
		RDPreSQLCfg cfg;
		PreParam[] pps;
		public RDPreSQLCfg getCfg() {
			return cfg;
		}
		public void setCfg(RDPreSQLCfg cfg) {
			this.cfg = cfg;
		}
		public PreParam[] getPps() {
			return pps;
		}
		public void setPps(PreParam[] pps) {
			this.pps = pps;
		}
		public ReplaceData makeIt(Serializable ser){
			return new ReplaceDataStatic();
		}
		@Override
		public ReplaceData makeIt() {
			// The parent's paramCnt, not pps, decides whether the parameterized overload is used.
			if(cfg.paramCnt>0)
				return ReplaceData.newDataFromTabObj(getDb(), cfg.preSql, pps);
	    	else
				return ReplaceData.newDataFromTabObj(getDb(), cfg.preSql);
		}
		@Override
		public String toString() {
			String s="ReplaceDataPreSQLParamCfg:\n";
			s+=cfg.toString()+"\n";
			s+="dbid:"+getDb()+"\n";
			for(int i=0;i<pps.length;i++){
				s+=pps[i]+"\n";
			}
			return s;
		}
	}
	
//调用的方法：parseParamRDCfg("53").makeIt()
	public RDPreSQLCfgParam parseParamRDCfg(String paramStr){
		RDPreSQLCfgParam paramCfg=new RDPreSQLCfgParam();
		paramCfg.setCfg(this);
		paramCfg.setDb(getDb());
		// split drops trailing empty strings, so "53" and "53," both give one value. An empty
		// input still gives one empty value, so "" never matches a paramCnt of 0.
		String[] values=paramStr.split(",");
		if(values.length!=getParamCnt())
			throw new RuntimeException("参数数目不一致：定义了"
				+getParamCnt()+";传入了"+paramStr);
		PreParam[] pps=new PreParam[values.length];
		for(int i=0;i<pps.length;i++){
			// Values are trimmed, so "53, 7" yields "53" and "7", each typed by the paramType at
			// the same position.
			pps[i]=new PreParam(values[i].trim(),getParamType()[i]);
		}
		paramCfg.setPps(pps);
		return paramCfg;
	}
	
	public int getParamCnt() {
		return paramCnt;
	}
	public void setParamCnt(int paramCnt) {
		this.paramCnt = paramCnt;
	}
	public int[] getParamType() {
		return paramType;
	}
	public void setParamType(int[] paramType) {
		this.paramType = paramType;
	}
	public String getPreSql() {
		return preSql;
	}
	public void setPreSql(String preSql) {
		this.preSql = preSql;
	}
	//产生一个连续替换的对象,此方法只能用于没有参数的情况
	//有参数的调用parseParamRDCfg(String)
	@Override
	public ReplaceData makeIt() {
		if(paramCnt==0)
			return ReplaceData.newDataFromTabObj(getDb(), preSql);
		else
			throw new UnsupportedOperationException("此类不支持有参数的定义，参数个数："+paramCnt);
	}
	@Override
	public String toString() {
		String s="ReplaceDataPreSQLCfg:\n";
		s+="sql:"+preSql+"\n";
		for(int i=0;i<paramCnt;i++){
			s+="paramType:"+TabFieldDef.SQLType2Str(paramType[i])+"\t";
		}
		s+="\n";
		return s;
	}

}
