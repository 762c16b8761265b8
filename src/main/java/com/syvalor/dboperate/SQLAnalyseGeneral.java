/*
 * Builds paging and row-count SQL from the SQL text of one prepared statement. The static factory
 * picks a database-specific subclass, attaches the connection config and page info, and switches
 * row-number paging to forward paging when the chosen analyser can't do it. getKeyIndexPos scans
 * the trimmed SQL once and caches the offsets of the top-level SELECT, DISTINCT, FROM, GROUP,
 * ORDER and UNION keywords. Where WITH tables are enabled, it also caches the offset of the main
 * SELECT that follows them. The count and paging builders then splice the SQL at those offsets and
 * wrap the result in new PreParamStatement objects.
 */
package com.syvalor.dboperate;

import java.sql.Connection;
import java.sql.Types;

/** 
 * 一般SQL分析类
 */
@SuppressWarnings("all")
public class SQLAnalyseGeneral implements SQLAnalyse {
  
  public static SQLAnalyse getSQLAnalyse(ConnectionCfg connCfg, RecPageInfor rpi, String dbProduct, PreParamStatement ppst){
    SQLAnalyseGeneral sqlAnalyse = null;
    // A null or empty product name falls back to the connection config's product; with no config,
    // the empty string selects the general analyser.
    if(dbProduct == null || "".equals(dbProduct)){
      dbProduct = connCfg!=null?connCfg.getDbProduct():"";
    }
    
    // Names must match exactly in upper case; any other value, such as "mysql", gets the general
    // analyser.
    if(dbProduct.equals("DB2")) sqlAnalyse = new SQLAnalyseDB2(ppst);
    else if(dbProduct.equals("ORACLE")) sqlAnalyse = new SQLAnalyseOracle(ppst);
    else if(dbProduct.equals("MYSQL")) sqlAnalyse = new SQLAnalyseMySQL(ppst);
    else if(dbProduct.equals("SQLSERVER")) sqlAnalyse = new SQLAnalyseSqlServer(ppst);
    else sqlAnalyse = new SQLAnalyseGeneral(ppst);
    
    sqlAnalyse.connCfg = connCfg;
    sqlAnalyse.rpi = rpi;
    // The general analyser answers false, so a row-number request on an unknown product is
    // rewritten to forward paging in the caller's own RecPageInfor.
    if(rpi!=null && !sqlAnalyse.suppotedRowNoPagination()){
      if(rpi.getPaginationStyle() == RecPageInfor.PAGINATION_ROWNO){
        rpi.setPaginationStyle(RecPageInfor.PAGINATION_FORWARD);//不支持行号分页时修正分页样式
      }
    }
    return sqlAnalyse;
  }
  
  protected SQLAnalyseGeneral(PreParamStatement ppst){
    this.ppst = ppst;
    // Offsets are taken against this trimmed text, so leading whitespace never shifts them; -1
    // marks a keyword not yet found.
    this.origSql = ppst.getPreSql().trim();
    
    this.itmptabover = 0;
    this.isel = -1;
    this.idistinct = -1;
    this.ifrom = -1;
    this.igroup = -1;
    this.iorder = -1;
    this.iunion = -1;
  }
  
  /**
   * Tests whether str is the tail of a keyword whose first letter sits at istart-1. The char
   * before that letter must be whitespace unless the keyword opens the SQL, each char must equal
   * str's char or its upper-case form, and the char after must be whitespace or the end. Example:
   * in "select a from t" the 'f' is at 9, so checkStr(sql,10,"rom") sees a space at 8, matches
   * "rom" and sees a space at 13.
   */
  protected boolean checkStr(String sql,int istart,String str){
    boolean isok = true;
    if(istart+str.length() > sql.length()){
      return false;
    }
    if(istart>1){
      char c = sql.charAt(istart-2);
      if(!((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t'))){
        return false;
      }
    }
    for(int i=0;i<str.length();i++){
      char c = sql.charAt(istart+i);
      if(!((c == str.charAt(i)) || (c == Character.toUpperCase(str.charAt(i))))){
        isok = false; break;
      }
    }
    int jend = istart+str.length();
    if(jend < sql.length()){
      char c = sql.charAt(jend);
      if(!((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t'))){
        return false;
      }
    }
    return isok;
  }

  /**
   * Moves itmptabover past one WITH table definition per call, recursing until the remaining text
   * starts with select. Within a definition, icnt reaches 2 at the top-level ')' that closes the
   * body. The first count comes from an 'as' seen before any '(', or from the closing ')' of a
   * column list; the second comes from the body. Example: in "WITH t AS (select 1) select ...", AS
   * gives 1, the ')' gives 2, and itmptabover becomes the offset of the final select.
   */
  protected void parseWithTable(String sql){
    // On the first call the SQL must start with "with"; on recursive calls, any text not starting
    // with "select" is taken as another table definition.
    boolean iswith = (itmptabover == 0)?("with".equals(sql.substring(0,4).toLowerCase())):(!"select".equals(sql.substring(0,6).toLowerCase()));
    if(iswith){
      int icnt = 0,icntpl = 0;
      boolean isfst = false;
      int tmpstart = (itmptabover == 0)?5:0;
      for(int i=tmpstart;i<sql.length();i++){
        switch(sql.charAt(i)){
        case '(':
          if(!isfst){ isfst = true; }
          icntpl++;break;
        case ')':
          icntpl--;
          if(icntpl==0 && ++icnt==2){
            i++;//不计算')'
            String tsql = sql.substring(i);
            icnt = 0;
            while(true){
              char c = tsql.charAt(icnt);
              // Spaces and commas between definitions are skipped, so the next call starts at the
              // next table name or at the main select.
              if((c==' ')||(c==',')||(c=='\n')||(c=='\r')||(c=='\t')){ icnt++; continue; }
              tsql = tsql.substring(icnt);
              break;
            }
            itmptabover += i+icnt;
            parseWithTable(tsql);
            return;
          }
          break;
        case 'a': case 'A':
          if(i<sql.length()-1){
            char c = sql.charAt(i+1);
            if(((c == 's')||(c == 'S')) && (!isfst)){ isfst = true; icnt++; }
          }
          break;
        default: break;
        }
      }
    }
  }
  
  protected void beforeGetKeyIndexPos(String sql){
    // Only analysers that set supportedWithTable look for a WITH prefix; otherwise itmptabover
    // stays 0.
    if(supportedWithTable)parseWithTable(sql);
  }
  
  protected void afterGetKeyIndexPos(String sql){}
  
  protected void getKeyIndexPos(){
    // The scan runs once per analyser; later callers reuse the cached offsets.
    if(analyse) return;
    
    beforeGetKeyIndexPos(origSql);
    
    isel = origSql.toLowerCase().indexOf("select",itmptabover);
    // Scanning starts at isel+7, past the keyword and the character after it. icntpl tracks
    // parenthesis depth, so keywords inside subqueries or calls are ignored. DISTINCT and FROM
    // count only before a FROM is found, GROUP, ORDER and UNION only after, and a later top-level
    // match overwrites an earlier one.
    int icntpl = 0, istart = isel+7;
    for(;istart<origSql.length();istart++){
      switch(origSql.charAt(istart)){
      case 'D': case 'd':
        if(ifrom == -1 && icntpl==0 && checkStr(origSql,istart+1,"istinct"))
          idistinct = istart;
        break;
      case 'F': case 'f':
        if(ifrom == -1 && icntpl==0 && checkStr(origSql,istart+1,"rom"))
          ifrom = istart;
        break;
      case 'G': case 'g':
        if(ifrom != -1 && icntpl==0 && checkStr(origSql,istart+1,"roup"))
          igroup = istart;
        break;
      case 'O': case 'o':
        if(ifrom != -1 && icntpl==0 && checkStr(origSql,istart+1,"rder"))
          iorder = istart;
        break;
      case 'U': case 'u':
        if(ifrom != -1 && icntpl==0 && checkStr(origSql,istart+1,"nion"))
          iunion = istart;
        break;
      case '(': icntpl++; break;
      case ')': icntpl--; break;
      default: break;
      }
    }
    
    afterGetKeyIndexPos(origSql);
    
    this.analyse = true;
  }
  
  /**
   * Gives one alias per top-level select-list item by counting commas outside parentheses between
   * select and FROM; "select a, f(b,c), d from t" gives "PF1,PF2,PF3". It reads isel and ifrom, so
   * getKeyIndexPos must run first; when ifrom is -1 the loop is empty and the result is "PF1".
   */
  protected String getTmpTabColumn(){
    String ptmpTabColumn = "PF1";
    int iselcol=2,icntpl = 0;
    for(int i=isel;i<ifrom;i++){
      char c = origSql.charAt(i);
      if(c=='(') icntpl++;
      else if(c==')') icntpl--;
      else if(icntpl== 0 && c==',') ptmpTabColumn += ",PF"+(iselcol++);
    }//for end
    return ptmpTabColumn;
  }
  
  protected String getActualTabColumn(){ throw new UnsupportedOperationException("请从DBOper中查询相应方法，但不建议使用"); }
  
  /**
   * Numbers the rows of the SQL as a derived table and keeps those whose PF__ROWID lies between
   * two new parameters. The parameters are appended after the statement's existing ones, matching
   * the two ? at the end of the text. Example: page 3 with 10 per page binds 21 and 30.
   */
  public PreParamStatement getRowNoPaginationSQL_General(){
    StringBuffer pagSql = new StringBuffer(origSql.length()+50);
    pagSql.append("SELECT * FROM (SELECT ROW_.*,ROW_NUMBER() OVER()");
    pagSql.append(" AS ").append("PF__ROWID").append(" ");
    pagSql.append(" FROM (").append(origSql).append(")");
    pagSql.append(" AS ROW_) AS PF__TMP ");
    pagSql.append("WHERE ").append("PF__ROWID");
    pagSql.append(" BETWEEN ? AND ? ORDER BY ").append("PF__ROWID");
    
    PreParamStatement ppstPage = ppst.toPagePpst();
    ppstPage.setPreSql(pagSql.toString());
    
    int irecstart = (rpi.iPage-1)*rpi.cntPerPage+1, ipam = ppstPage.getTypeSize()+1;
    ppstPage.setTypeAndData(ipam++, Types.INTEGER, new Integer(irecstart));
    ppstPage.setTypeAndData(ipam++, Types.INTEGER, new Integer(irecstart+rpi.cntPerPage-1));
    
    return ppstPage;
  }
  
  /**
   * Without a SELECT or FROM, the whole text is wrapped in an outer COUNT(*). With GROUP BY, UNION
   * or DISTINCT, the query minus a top-level ORDER BY is wrapped instead, because only the grouped
   * or de-duplicated rows can be counted; text before isel, such as a WITH prefix, is kept in
   * front. Otherwise the select list is replaced, so "select a,b from t where x=? order by a"
   * becomes "SELECT COUNT(*) from t where x=? ".
   */
  protected String getCntSQLStr(){
    String cntSql = null;
    getKeyIndexPos();
    String sqlRemoveOrder = origSql;
    if(iorder!=-1) if(iorder>ifrom) sqlRemoveOrder = origSql.substring(0,iorder);

    if(isel == -1 || ifrom == -1){
      cntSql = "SELECT COUNT(*) FROM ("+origSql+") T";
    }else{
      if(igroup!=-1){
        if(itmptabover==0) cntSql = "SELECT COUNT(*) FROM ("+sqlRemoveOrder+") T";
        else cntSql = origSql.substring(0,isel)+
                      "SELECT COUNT(*) FROM ("+sqlRemoveOrder.substring(isel)+") T";
      }else if(iunion!=-1 || idistinct!=-1){
        if(itmptabover==0) cntSql = "SELECT COUNT(*) FROM ("+sqlRemoveOrder+") T";
        else{
          if(iorder!=-1 && (iorder==-1 || iorder>=ifrom)){//config orderby clause... ; notice for subselect order by...
            cntSql = origSql.substring(0,isel)+" SELECT COUNT(*) FROM ("+origSql.substring(itmptabover,iorder)+") TMPCNT";
          }else{
            cntSql = origSql.substring(0,isel)+" SELECT COUNT(*) FROM ("+origSql.substring(itmptabover)+") TMPCNT";
          }
        }
      }else if(iorder!=-1 && (iorder==-1 || iorder>=ifrom)){//config orderby clause... ; notice for subselect order by...
        cntSql = origSql.substring(0,isel)+"SELECT COUNT(*) "+origSql.substring(ifrom,iorder);
      }else{
        cntSql = origSql.substring(0,isel)+"SELECT COUNT(*) "+origSql.substring(ifrom);
      }
    }
    return cntSql;
  }
  
  public PreParamStatement getCntSQL(){
    String cntSql = getCntSQLStr();
    PreParamStatement ppstCnt = ppst.shallowClone();
    ppstCnt.setPreSql(cntSql);
    // Count queries run at READ_UNCOMMITTED except on Oracle, which is recognised by the config's
    // product name or, with no config, by the analyser's class.
    if(connCfg!=null ? !connCfg.getDbProduct().equals("ORACLE") : !(this instanceof SQLAnalyseOracle))ppstCnt.setIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
    return ppstCnt;
  }
  
  public PreParamStatement getRowNoPaginationSQL(){
    throw new UnsupportedOperationException();
  }
  
  /**
   * Returning false makes the factory fall back to forward paging; subclasses that build
   * row-number SQL return true.
   */
  public boolean suppotedRowNoPagination(){ return false; }
  
  public String toString(){
    String str = "ilast="+itmptabover+"\nisel="+isel+"\nifrom="+ifrom
               +"\nigroup="+igroup+"\niorder="+iorder+"\niunion="+iunion;
    return str;
  }

  protected RecPageInfor rpi;
  protected ConnectionCfg connCfg;
  /**
   * When true, getKeyIndexPos first skips a leading WITH clause.
   */
  protected boolean supportedWithTable = false;
  
  /**
   * Keyword offsets into origSql, -1 until found; itmptabover is the offset of the main SELECT
   * after any WITH tables, or 0 without them.
   */
  int itmptabover,isel,idistinct,ifrom,igroup,iorder,iunion,iover;

  /**
   * Set once getKeyIndexPos has filled the offsets.
   */
  boolean analyse;

  PreParamStatement ppst;
  String origSql;
}
