/*
 * Carries paging input (page size and requested page) and paging output (total records and page
 * count) for a query. It also holds the paging style and the optional count and row-number SQL.
 * querySqlCntOk fills in the output from a record count and moves the requested page into range.
 * writeToStream and toString serialize or print the numeric part.
 */
package com.syvalor.dboperate;

import com.syvalor.util.stream.StreamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 记录分页信息，包括是第几页，多少条记录，页面大小
 */
public final class RecPageInfor implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 分页采取数据库游标法
	 */
	public static final int PAGINATION_SCROLL = 1;
	/**
	 * 分页使用rowNo范围取集合法
	 */
	public static final int PAGINATION_ROWNO = 2;

	/**
	 * 分页采取结果集前推方式
	 */
	public static final int PAGINATION_FORWARD = 3;

	/**
	 * 每页显示多少条纪录
	 */
	int cntPerPage;
	/**
	 * 显示第几页
	 */
	int iPage;

	/**
	 * 记录总数 [作为返回]
	 */
	int recCount;

	/**
	 * 总页数 [作为返回]
	 */
	int iPageCnt;

	/**
	 * One of the three PAGINATION_ constants; row-number paging is the default.
	 */
	int paginationStyle = PAGINATION_ROWNO;

	private Serializable cntSql;//统计语句（求记录总数）
	private Serializable rowNoPageSql;
	//自动统计记录总数，同时求总页数，如果外部已设置请设置次字段false
	private boolean qryCnt = true;


	public void toString(Writer sbf) throws IOException {
		sbf.append("cntPerPage:").append(String.valueOf(cntPerPage)).append(";pageIndex:").append(String.valueOf(iPage))
				.append(";pageCnt:").append(String.valueOf(iPageCnt));
	}

	public String toString() {
		StringWriter sbf = new StringWriter(40);
		try {
			toString(sbf);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sbf.toString();

	}

	public RecPageInfor() {
		cntPerPage = 20;
		iPage = 1;
	}
	public RecPageInfor(int cntperpage, int ipage) {
		cntPerPage = cntperpage;
		iPage = ipage;
	}

	/**
	 * A null or empty page string means page 1, and zero or a negative number is raised to 1.
	 * Non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	public RecPageInfor(int cntPerPage, String iPage) {
		if (iPage == null || "".equals(iPage)) {
			iPage = "1";
		}
		this.cntPerPage = cntPerPage;
		this.iPage = Integer.parseInt(iPage);

		if (this.iPage <= 0) {
			this.iPage = 1;
		}
	}

	/**
	 * 取每页显示多少条纪录
	 * 
	 * @return int
	 */
	public int getCntPerPage() {
		return cntPerPage;
	}

	/**
	 * 取显示第几页
	 * 
	 * @return int
	 */
	public int getIPage() {
		return iPage;
	}

	/**
	 * 取总页位
	 * 
	 * @return int
	 */
	public int getIPageCnt() {
		return iPageCnt;
	}

	/**
	 * 取总记录数
	 * 
	 * @return int
	 */
	public int getRecCount() {
		return recCount;
	}

	/**
	 * 设置每页显示多少条纪录
	 * 
	 * @param i
	 *            每页数量
	 */
	public void setCntPerPage(int i) {
		cntPerPage = i;
	}

	/**
	 * 设置显示第几页
	 * 
	 * @param i
	 *            显示页号
	 */
	public void setIPage(int i) {
		iPage = i;
	}

	/**
	 * Copies every paging field except qryCnt. The two SQL objects are shared by reference, not
	 * duplicated.
	 */
	public void assign(RecPageInfor rpi) {
		this.iPage = rpi.iPage;
		this.cntPerPage = rpi.cntPerPage;
		this.iPageCnt = rpi.iPageCnt;
		this.recCount = rpi.recCount;
		this.paginationStyle = rpi.paginationStyle;
		this.cntSql = rpi.cntSql;
		this.rowNoPageSql = rpi.rowNoPageSql;
	}

	/**
	 * The page count is recCount divided by cntPerPage, rounded up: 45 records at 20 per page
	 * gives 3 pages, and a requested page 5 becomes 3. With 0 records the page count is 0, so the
	 * page is first raised to 1 and then lowered to 0. A cntPerPage of 0 throws
	 * ArithmeticException.
	 */
	public void querySqlCntOk(int cnt) {
		this.recCount = cnt;
		if (recCount % cntPerPage == 0) {
			iPageCnt = recCount / cntPerPage;
		} else {
			iPageCnt = recCount / cntPerPage + 1;
		}
		if (iPage < 1) {
			iPage = 1;
		}
		if (iPage > iPageCnt) {
			iPage = iPageCnt;
		}

	}

	public int getPaginationStyle() {
		return paginationStyle;
	}

	public void setPaginationStyle(int paginationStyle) {
		this.paginationStyle = paginationStyle;
	}

	public Serializable getCntSql() {
		return cntSql;
	}

	public void setCntSql(Serializable ser) {
		this.cntSql = ser;
	}

	public boolean isQryCnt() {
		return this.qryCnt;
	}

	public void setQryCnt(boolean qryCnt) {
		this.qryCnt = qryCnt;
	}

	/**
	 * Writes four ints in a fixed order, and a reader must consume them in that same order. Paging
	 * style, qryCnt and the SQL objects are not written.
	 */
	public void writeToStream(OutputStream os) {
		StreamUtil.writeInteger(os, cntPerPage);
		StreamUtil.writeInteger(os, iPage);
		StreamUtil.writeInteger(os, iPageCnt);
		StreamUtil.writeInteger(os, recCount);

	}

	public Serializable getRowNoPageSql() {
		return rowNoPageSql;
	}

	public void setRowNoPageSql(Serializable rowNoPageSql) {
		this.rowNoPageSql = rowNoPageSql;
	}

}
