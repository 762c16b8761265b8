/*
 * Pages MySQL results by appending a LIMIT clause whose two parameters follow the statement's
 * existing ones. When row-number paging isn't requested, the original statement is returned
 * unchanged.
 */
package com.syvalor.dboperate;

import java.sql.Types;

/** 
 * MySQL SQL分析类
 */
@SuppressWarnings("all")
public class SQLAnalyseMySQL extends SQLAnalyseGeneral{
  
  protected SQLAnalyseMySQL(PreParamStatement ppst){
    super(ppst);
  }
  
  public boolean suppotedRowNoPagination(){ return true; }
  
  public PreParamStatement getRowNoPaginationSQL(){
    if(rpi.paginationStyle!=RecPageInfor.PAGINATION_ROWNO)return this.ppst;

    StringBuffer pagSql = new StringBuffer(origSql.length()+50);
    pagSql.append("").append(origSql);
    pagSql.append(" LIMIT ?,?");

    PreParamStatement ppstPage = ppst.toPagePpst();
    ppstPage.setPreSql(pagSql.toString());

    // The offset is zero-based and clamped at 0; page 3 with 10 per page gives LIMIT 20,10.
    int irecstart = (rpi.iPage-1)*rpi.cntPerPage;
    if(irecstart<0)irecstart=0;
    int ipam = ppstPage.getTypeSize()+1;
    ppstPage.setTypeAndData(ipam++, Types.INTEGER, new Integer(irecstart));
    ppstPage.setTypeAndData(ipam++, Types.INTEGER, new Integer(rpi.cntPerPage));

    return ppstPage;
  }

}
