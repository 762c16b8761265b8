package com.syvalor.dboperate;

/**
 *
 * <p>
 *	类似callback的东西.<br>
 */
public abstract class DBOperCallback {
    public DBOperCallback() {
	}

    /**
	 *
	 * <p>
	 *  返回需要操作的数据库配置ID.回调函数见#doCallback*方法<br>
	 *</p>
	 * @return 数据库配置ID,默认为null
	 */
	public String getDBID(){
		// Override this to target a specific data source. Otherwise doCallback* receives null.
		return null;
	}
}
