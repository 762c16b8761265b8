package com.syvalor.dboperate;

/**
 * SQL分析接口
 * 
 */
public interface SQLAnalyse {
	
	/** 分页查询所用的伪列 **/
	public static final String FIELDNAME_ROWNO = "PF__ROWID";
	
	/** 获取查询记录条数的SQL语句 */
	public abstract PreParamStatement getCntSQL();
	
	/**
	 * 仅根据行号分页时获取分页SQL
	 * 如果不支持代码直接返回ppst
	 */
	public abstract PreParamStatement getRowNoPaginationSQL();
	
	/** 是否支持根据行号分页 */
	public abstract  boolean suppotedRowNoPagination();

}
