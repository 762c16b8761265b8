package com.syvalor.dboperate;

import java.sql.ResultSet;

import javax.sql.RowSet;

/**
 * RowSet工具类，将结果集一次性读入内存缓存中
 * 
 *
 */
public final class RowSetUtils {

	/** 获取RowSet中真实行数 */
	public static int getCount(RowSet rs) {
		return rsImpl.getCount(rs);
	}

	/**
	 * Every static helper delegates to this one shared instance.
	 */
	private static RowSetWrapper rsImpl = new RowSet15Wrapper();

	/**
	 * 获取包含Meta信息的RowSet
	 * @param context 上下文
	 * @return RowSet
	 */
	public static RowSet getRowSet(ResultSetWrapperContext context) {
		return rsImpl.getRowSet(context);
	}
	
	/**
	 * 获取只含Meta信息的RowSet数据集，可以将RowSet的信息追加到里面
	 * @param resultSet ResultSet
	 * @return RowSet
	 */
	public static RowSet getRowSet_OnlyMeta(ResultSet resultSet) {
		return rsImpl.getRowSet_OnlyMeta(resultSet);
	}

	/**
	 * 将ResultSet填充到RowSet中
	 * @param rowSet 含有Meta信息的数据集
	 * @param resultSet 需要填充的ResultSet
	 * @param rpi 分页信息
	 */
	public static void fillRowSet(RowSet rowSet,ResultSet resultSet,RecPageInfor rpi) {
		// Unlike getRowSet(context), this fill does no SQL logging and no large-row check; only
		// the page size limits it.
		rsImpl.fillRowSet(rowSet, resultSet, rpi);
	}
	
}
