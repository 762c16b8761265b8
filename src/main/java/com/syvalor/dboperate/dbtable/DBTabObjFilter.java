package com.syvalor.dboperate.dbtable;

/**
* 数据库表行属性过滤接口<br>
* 结果集，行属性可以根据需要，经此过滤器有选择性输出
*/
public interface DBTabObjFilter
{
	/**
	 * 行记录输出属性过滤接口方法
	 * @param colInfor 列字段信息
	 * @param rowIndex 此属性所属行号
	 * @param propVal 属性属性值
	 * @return
	 * <br>返回null,空值，不做处理，系统会输出字段值
	 * <br>返回非null, 需要封装为 DBFactoryCellVal 对象
	 * */
	Object filter(	DBTableColumn colInfor, int rowIndex, Object propVal );
}
