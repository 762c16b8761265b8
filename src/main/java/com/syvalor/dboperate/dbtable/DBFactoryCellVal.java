/*
 * Supplies one ready value for a property when no DBFactory is involved.
 */
package com.syvalor.dboperate.dbtable;

/**
 * 主要用于在没有DBFactory的情况下,对某一属性单独赋值<br>
 * 此属性值设定后，不能继续修改
*/
public interface DBFactoryCellVal
{
	public Object getValue();	
}
