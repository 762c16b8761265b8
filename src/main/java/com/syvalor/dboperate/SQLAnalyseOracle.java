/*
 * Pages Oracle results with ROWNUM and enables WITH-prefix parsing, so count queries keep a
 * leading WITH clause in front of the main SELECT.
 */
package com.syvalor.dboperate;

import java.sql.Types;

/** 
 * oracle sql分析类
 */
@SuppressWarnings("all")
public class SQLAnalyseOracle extends SQLAnalyseGeneral{
  
  protected SQLAnalyseOracle(PreParamStatement ppst){
    super(ppst);
    supportedWithTable = true;
  }

  public boolean suppotedRowNoPagination(){ return true; }
  
  public PreParamStatement getRowNoPaginationSQL(){
    if(rpi.paginationStyle!=RecPageInfor.PAGINATION_ROWNO)return this.ppst;

    PreParamStatement ppstPage = ppst.toPagePpst();
    int irecstart = (rpi.iPage-1)*rpi.cntPerPage+1, ipam = ppstPage.getTypeSize()+1;
    StringBuffer pagSql;
    // Past page 1, the ROWNUM<=end filter runs inside and the PF__ROWID>=start filter outside,
    // because a ROWNUM lower bound on its own matches no rows. The end bound is bound first
    // because its ? comes first; page 3 with 10 per page binds 30, then 21.
    if(rpi.iPage>1){
    	pagSql = new StringBuffer("SELECT T.* FROM (SELECT T.*,ROWNUM PF__ROWID");
	    pagSql.append(" FROM (").append(origSql).append(") T");
	    pagSql.append(" WHERE ROWNUM<=?");
	    pagSql.append(") T");
	    pagSql.append(" WHERE ").append("PF__ROWID");
    	pagSql.append(">=?");
      
      ppstPage.setPreSql(pagSql.toString());
      ppstPage.setTypeAndData(ipam++, Types.INTEGER, new Integer(irecstart+rpi.cntPerPage-1));
      ppstPage.setTypeAndData(ipam, Types.INTEGER, new Integer(irecstart));
    }else{
      // Page 1 needs only an upper bound, which works out to cntPerPage.
      pagSql = new StringBuffer("SELECT T.*,ROWNUM PF__ROWID");
      pagSql.append(" FROM (").append(origSql).append(") T");
      pagSql.append(" WHERE ROWNUM<=?");

      ppstPage.setPreSql(pagSql.toString());
      ppstPage.setTypeAndData(ipam, Types.INTEGER, new Integer(irecstart+rpi.cntPerPage-1));
    }
    return ppstPage;
  }

}
