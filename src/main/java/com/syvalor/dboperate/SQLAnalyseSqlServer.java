/*
 * Enables row-number paging for SQL Server and builds it with the general ROW_NUMBER() OVER()
 * wrapper; other pagination styles get the original statement back.
 */
package com.syvalor.dboperate;

/** 
 * sql server analysis
 */
@SuppressWarnings("all")
public class SQLAnalyseSqlServer extends SQLAnalyseGeneral{
  
  protected SQLAnalyseSqlServer(PreParamStatement ppst){
    super(ppst);
  }

  public boolean suppotedRowNoPagination(){ return true; }
  
  public PreParamStatement getRowNoPaginationSQL(){
    if(rpi.paginationStyle!=RecPageInfor.PAGINATION_ROWNO)return this.ppst;
    return getRowNoPaginationSQL_General();
  }

}
