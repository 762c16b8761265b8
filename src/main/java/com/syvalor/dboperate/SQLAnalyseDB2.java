/*
 * Builds DB2 paging SQL for row-number paging from the clause positions found by getKeyIndexPos.
 * getRowNoPaginationSQL returns the statement unchanged unless row-number paging is requested,
 * then wraps the query so ROW_NUMBER() yields PF__ROWID and binds the row range as two INTEGER
 * parameters after the existing ones. When the record count exceeds the configured threshold, 5000
 * without a config, getPageSQLByFetch builds the SQL instead and also caps the inner query with
 * FETCH FIRST.
 */
package com.syvalor.dboperate;

import java.sql.Types;

/**
 * DB2的SQL分析
 * 
 *
 */
public class SQLAnalyseDB2 extends SQLAnalyseGeneral {
	
	protected SQLAnalyseDB2(final PreParamStatement ppst) {
		super(ppst);
		// DB2 SQL支持With XXX AS (...) select ...
		supportedWithTable = true;
	}

	/**
	 * Left empty, so the positions found by the base class are used as they are.
	 */
	@Override
	protected void afterGetKeyIndexPos(String sql) {
	}

	/**
	 * Removes the qualifier before each dot by scanning back to the nearest comma or space, e.g.
	 * "ORDER BY t.a, u.b" becomes "ORDER BY a, b".
	 */
	protected String resolveOderby(String orderStr) {
		int index = orderStr.indexOf('.');
		if(index == -1) {
			return orderStr;
		}
		StringBuffer sbf = new StringBuffer(orderStr);
		while(index != -1) {
			// 向前找字符，直到逗号或空格，删除表名前缀
			for(int j=index-1;j>=0;j--) {
				if(sbf.charAt(j) == ',' || sbf.charAt(j) ==' ') {
					sbf.delete(j+1, index+1);
					break;
				}
			}
			index = sbf.indexOf(".");
		}
		return sbf.toString();
	}
	
	@Override
	public boolean suppotedRowNoPagination() {
		return true;
	}
	
	/**
	 * 使用FETCH FIRST XXX ROWS ONLY与ROW_NUMBER() OVER()获取分页SQL
	 * @return 分页SQL
	 */
	private PreParamStatement getPageSQLByFetch() {
		// Page 1 or below only appends FETCH FIRST n ROWS ONLY to the original SQL and binds no
		// range parameters.
		if(rpi.getIPage() <= 1) {
			// 第一页直接取前cntPerPage条
			String sqlPage = origSql+" FETCH FIRST "+rpi.getCntPerPage()+" ROWS ONLY";
			PreParamStatement ppstPage = ppst.toPagePpst();
			ppstPage.setPreSql(sqlPage);
			return ppstPage;
		}
		String orderStr = null;
		if(iorder != -1 && (iorder == -1 || iorder >= ifrom)) {
			orderStr = origSql.substring(iorder);
		}
		StringBuffer pagSql = new StringBuffer(origSql.length() + 50);
		// The inner query is capped at the last row of the requested page: page 3 at 20 per page
		// fetches at most 60 rows.
		int maxCnt = rpi.cntPerPage * rpi.iPage;
		if(isel != -1 && ifrom != -1) {
			// 原始SQL中含select子句
			if(itmptabover == 0) {
				// 原始SQL中不含WITH XXX AS (...)结构
				if(origSql.substring(0,ifrom).indexOf('*') == -1 
					&& igroup == -1
					&& iunion == -1
					&& idistinct == -1
				) {
					// from之前不含*，且不含group by、union、distinct时，直接在查询列后追加行号
					pagSql.append("SELECT * FROM (").append(origSql.substring(0,ifrom));
					pagSql.append(",ROW_NUMBER() OVER(");
					if(orderStr != null) {
						//如果SQL中带有排序，则使用原排序
						pagSql.append(orderStr).append(")");
					}else {
						pagSql.append(")");
					}
					pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
					pagSql.append(origSql.substring(ifrom))
					.append(" FETCH FIRST ").append(maxCnt).append(" ROWS ONLY)");
					pagSql.append(" AS T WHERE ").append(FIELDNAME_ROWNO);
					pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
				}else {
					// Otherwise the whole query from SELECT on is wrapped as ROW_ and numbered
					// from outside with an empty OVER() clause.
					pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
					pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
					pagSql.append(" FROM (").append(origSql.substring(isel))
					.append(" FETCH FIRST ").append(maxCnt).append(" ROWS ONLY)");
					pagSql.append(" AS ROW_) AS PF__TMP ");
					pagSql.append("WHERE ").append(FIELDNAME_ROWNO);
					pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
				}
			}else {
				// 原始SQL中含WITH XXX AS (...)结构，保留WITH部分，对其后的select分页
				pagSql.append(origSql.substring(0,itmptabover));
				pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
				pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
				pagSql.append(" FROM (").append(origSql.substring(isel))
				.append(" FETCH FIRST ").append(maxCnt).append(" ROWS ONLY)");
				pagSql.append(" AS ROW_) AS PF__TMP ");
				pagSql.append("WHERE ").append(FIELDNAME_ROWNO);
				pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
			}
		}else {
			// 无select，特殊情况
			pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
			pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
			pagSql.append(" FROM (").append(origSql)
			.append(" FETCH FIRST ").append(maxCnt).append(" ROWS ONLY)");
			pagSql.append(" AS ROW_) AS PF__TMP ");
			pagSql.append("WHERE ").append(FIELDNAME_ROWNO);
			pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
		}
		PagePreParamStatement ppstPage = ppst.toPagePpst();
		ppstPage.setPreSql(pagSql.toString());
		int start = (rpi.iPage - 1 ) * rpi.cntPerPage + 1;
		// Indexes continue after the parameters already typed on the copied statement, so the
		// original placeholders keep their positions.
		int pareamIndex = ppstPage.getTypeSize() + 1;
		ppstPage.setTypeAndData(pareamIndex ++, Types.INTEGER, new Integer(start));
		// Binds start and start plus the page size, e.g. page 3 at 20 per page binds 41 and 61.
		ppstPage.setTypeAndData(pareamIndex ++, Types.INTEGER, new Integer(start + rpi.cntPerPage));
		return ppstPage;
	}
	
	/** 获取按行号分页的SQL */
	@Override
	public PreParamStatement getRowNoPaginationSQL() {
		if(rpi.paginationStyle != RecPageInfor.PAGINATION_ROWNO) {
			// 非行号分页直接返回原来SQL
			return ppst;
		}
		// Key positions must be found before any of the index fields below are read.
		getKeyIndexPos();
		
		// With a config the threshold comes from getPageSqlUseDb2FetchRowCnt; a record count
		// exactly equal to it still takes the ROW_NUMBER-only path.
		int pageSqlUseDb2FetchRowCnt = connCfg != null ? connCfg.getPageSqlUseDb2FetchRowCnt() : 5000;
		if(rpi.getRecCount() > pageSqlUseDb2FetchRowCnt) {
			// 记录数超过pageSqlUseDb2FetchRowCnt时，使用FETCH FIRST XXX ROWS ONLY子句分页
			return getPageSQLByFetch();
		}
		
		// 使用row_number()分页
		String orderStr = null;
		// The ORDER BY tail is reused inside OVER(...) only when it lies after FROM; it also stays
		// in the inner query, since that text is copied unchanged.
		if(iorder != -1 && (iorder == -1 || iorder >= ifrom)) {
			orderStr = origSql.substring(iorder);
		}
		StringBuffer pagSql = new StringBuffer(origSql.length() + 50);
		if(isel != -1 && ifrom != -1) {
			// 原始SQL中含select子句
			if(itmptabover == 0) {
				// 原始SQL中不含WITH XXX AS (...)结构
				if(origSql.substring(0,ifrom).indexOf('*') == -1 
					&& igroup == -1
					&& iunion == -1
					&& idistinct == -1
				) {
					// from之前不含*，且不含group by、union、distinct时，直接在查询列后追加行号
					pagSql.append("SELECT * FROM (").append(origSql.substring(0,ifrom));
					pagSql.append(",ROW_NUMBER() OVER(");
					if(orderStr != null) {
						//如果SQL中带有排序，则使用原排序
						pagSql.append(orderStr).append(")");
					}else {
						pagSql.append(")");
					}
					pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
					// No FETCH FIRST cap on this path, so DB2 numbers every row before the outer
					// WHERE picks the range.
					pagSql.append(origSql.substring(ifrom)).append(")");
					pagSql.append(" AS T WHERE ").append(FIELDNAME_ROWNO);
					pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
				}else {
					pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
					pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
					pagSql.append(" FROM (").append(origSql.substring(isel)).append(")");
					pagSql.append(" AS ROW_) AS PF__TMP ");
					pagSql.append("WHERE ").append(FIELDNAME_ROWNO);
					pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
				}
			}else {
				// 原始SQL中含WITH XXX AS (...)结构，保留WITH部分，对其后的select分页
				pagSql.append(origSql.substring(0,itmptabover));
				pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
				pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
				pagSql.append(" FROM (").append(origSql.substring(isel)).append(")");
				pagSql.append(" AS ROW_) AS PF__TMP ");
				pagSql.append("WHERE ").append(FIELDNAME_ROWNO);
				pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
			}
		}else {
			// 无select，特殊情况
			pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
			pagSql.append(" AS ").append(FIELDNAME_ROWNO).append(" ");
			pagSql.append(" FROM (").append(origSql).append(")");
			pagSql.append(" AS ROW_) AS PF__TMP ");
			pagSql.append("WHERE ").append(FIELDNAME_ROWNO);
			pagSql.append(" BETWEEN ? AND ? ORDER BY ").append(FIELDNAME_ROWNO);
		}
		PagePreParamStatement ppstPage = ppst.toPagePpst();
		ppstPage.setPreSql(pagSql.toString());
		// There is no inner cap here, so the upper bound is the page's last row: page 3 at 20 per
		// page binds 41 and 60.
		int start = (rpi.iPage - 1 ) * rpi.cntPerPage + 1;
		int pareamIndex = ppstPage.getTypeSize() + 1;
		ppstPage.setTypeAndData(pareamIndex ++, Types.INTEGER, new Integer(start));
		ppstPage.setTypeAndData(pareamIndex ++, Types.INTEGER, new Integer(start + rpi.cntPerPage - 1));
		return ppstPage;
	}

}
