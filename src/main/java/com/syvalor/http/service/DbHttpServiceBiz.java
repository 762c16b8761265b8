/*
 * Extends DbServiceBiz with processIt, which takes the method name, request and response of one
 * call. It also adds shared string constants and an ExpContext getter.
 */
package com.syvalor.http.service;

import com.syvalor.dboperate.service.DbServiceBiz;
import com.syvalor.exp.ExpContext;

public interface DbHttpServiceBiz extends DbServiceBiz
{
	String REQOBJECTID = "REQOBJ";
	String DBTIMEOUT = "DBTIMEOUT";
	String DATATIMEOUT = "DATATIMEOUT";
	String NEEDTRANSFLAG = "TRANSFLAG";
	String TRANSID = "TRANSID";
	String SQL_INVOKER_KEY = "SQL_INVOKER_KEY";
    void processIt(String method, HttpRequestIntf request, HttpResponseIntf response) throws Exception;

	ExpContext getExpContext();
}
