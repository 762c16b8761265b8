/*
 * Unchecked exception for a query that returns too many rows, with a settable count of the rows
 * found.
 */
package com.syvalor.dboperate;

/**
 *	当查询条数大于一定值时，抛出异常RowSetLimitedException，获取其中的limitedCnt变量
 *	可获取查询到的当前记录数
 */
public class RowSetLimitedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * No constructor sets it, so it reads 0 until setLimitedCnt is called.
	 */
	private int limitedCnt;

	public RowSetLimitedException() {
		super();
	}

	public RowSetLimitedException(String message) {
		super(message);
	}

	public RowSetLimitedException(String message, Throwable cause) {
		super(message, cause);
	}

	public RowSetLimitedException(Throwable cause) {
		super(cause);
	}

	public int getLimitedCnt() {
		return limitedCnt;
	}

	public void setLimitedCnt(int limitedCnt) {
		this.limitedCnt = limitedCnt;
	}

}
